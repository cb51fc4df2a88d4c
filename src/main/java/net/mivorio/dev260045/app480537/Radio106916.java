/*
 * Shows one radio playlist in a RecyclerView, drives playback through a bound AudioService and
 * download state through a bound AudioCacheService, and talks to Radio106916_PlaylistManager
 * through started-service intents and local broadcasts. The playlist is either built straight from
 * resource arrays or, when expandable, loaded or expanded by the manager and handed back through
 * its static shared playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED. onStart binds both services
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so the binding
 * and receiver fields only hold live objects between those two calls. Context-menu actions cover
 * playback, downloads, sharing, track-info dialogs and setting tones, the last gated by
 * write-settings and storage permission steps.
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
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * track-menu listener, so PlaylistAdapter calls back into onTrackSelected and
 * onCreateTrackContextMenu with row positions.
 */
public class Radio106916 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Obtained in onCreate; the receivers are registered on it in onStart and unregistered in
     * onStop, so they only hear in-process broadcasts while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable says the resource track lists need the playlist manager; it
     * decides whether onCreate loads through the manager, whether onStop saves and whether
     * onRestart reloads. It survives recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are available;
     * onServiceConnected or refreshPlaylistView consumes it, whichever first has both.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; both consumers
     * reset it to -1 after their first attempt, so it is acted on at most once per creation.
     */
    private int autoPlayTrack = -1;
    /**
     * String resource id of the app name, filled in onCreate while still -1 and used when no share
     * text can be built from a track.
     */
    int stationId = -1;

    private int screenRotation = -1;

    /**
     * The pending set-tone request kept across permission dialogs: pendingPosition holds the
     * request code (1 ringtone, 2 notification, 3 alarm) and pendingType holds the track index.
     * Both return to -1 once the request is carried out or refused.
     */
    private int pendingPosition = -1;
    private int pendingType = -1;

    private LoaderTask progressUpdater;
    /**
     * Created with the activity, so it posts to the thread that built it; showTrackInfo and the
     * track-info error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private Toast toast = null;

    private AudioService audioService;
    /**
     * serviceBinding is set whenever a bind is requested and cleared in onStop together with
     * serviceBound, which keeps onStart from binding a second time while a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * shareAllowed gates the Share entry of the track context menu, while shareMenuShown decides
     * whether the toolbar share item is kept in onCreateOptionsMenu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * While these stay false the context menu offers no tone entries and the matching
     * onContextItemSelected branches do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * needsRefresh keeps the refresh item in the options menu; refreshPending remembers a request
     * to expand that item made before the menu existed, which onCreateOptionsMenu replays. Both
     * are saved with the instance state.
     */
    private boolean needsRefresh;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle, saved as StatusText so the title survives recreation, and
     * compared against the no_track string when playback stops.
     */
    private String statusText;

    private boolean blinkOn = false;

    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the activity's visible
     * period.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean enabled = true;

    /**
     * Colour applied to the play, pause and stop icons and to the title and time text;
     * applyToolbarColors replaces it with the toolbar theme's text colour or the swatch text
     * colour.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Static and shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker activityUtils = new ParentChecker();

    /**
     * Read from PodcastPreferences on every onStart; it is separate from the service's own
     * playerType field, which this class sets to 3 each time it hands a playlist to the service.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Runs the catch-up work once AudioService is bound: refresh the now-playing UI, reconcile the
     * activity's playlist with the service's, then honour any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A service already paused on this playlist starts the elapsed-time blink immediately,
            // matching what the Paused branch of AudioServiceReceiver does when the state changes
            // later.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Everything below needs both the playlist and the service; if the playlist has not
            // loaded yet, refreshPlaylistView does the autoplay part once it arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();

            // An empty or missing service playlist is replaced by this activity's playlist; a
            // non-empty one is only touched when isSamePlaylist matches, in which case the
            // activity adopts the service's object so both see the same current index and state.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCacheEnabled(false);
            } else {
                // The service has a playlist
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // It is the same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);

                    // The adapter is pointed at the adopted object as well, otherwise the list
                    // would keep drawing from the copy the activity held before.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // The launch track plays only when the service is stopped, or paused on a different
            // playlist. For example autoPlayTrack 2 while the service plays this playlist leaves
            // playback alone; in every case the request is consumed.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once the cache service is bound, the menu actions for downloads use it directly
            // instead of sending it start intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The general cache file is selected before the activity's own cache file is loaded
            // and merged; the two calls are made in this order on every connection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio106916_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            progressUpdater = null;
        }
    };

    // Toggles the elapsed time between visible and invisible
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks that arrive before the time view has been looked up do nothing and leave
            // blinkOn unchanged.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so successive ticks alternate; a tick
                // with blinkOn false hides the time and sets it true for the next tick.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays, rescheduling itself on the seek
     * bar if there is one and on the time view otherwise; once isPlaying is false it stops
     * rescheduling, so a pause or stop ends the loop without a separate cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                position = audioService.getPosition();
                // A position of -1 means the service has none; the seek bar is still given the raw
                // value while the label falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Radio106916.this.progressRunnable, 1000L);
                }
                return;
            }
            position = audioService.getPosition();
            if (position != -1) {
                setCurrentTime(TimeFormatter.format(position));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(Radio106916.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share line for a track: the title, then artist, album and year inside parentheses
     * joined by comma and space with empty parts skipped, then the URI for remote items. For
     * example title Song, artist A, no album, year 1999, remote uri s.mp3 gives Song (A, 1999)
     * s.mp3, which is then placed into the listening_to format.
     */
    private String buildTrackText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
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
                            title += ", " +year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " +year;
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
            } else {
                // Without a title the URI stands alone and artist, album and year are not used,
                // whether the item is remote or not; a null item leaves the argument empty.
                title = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays; the result
     * returns through the PLAYLIST_EXPANDED broadcast handled in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106916_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio106916/radio_playlist_480537_260045_106916";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode is carried over from the current playlist or service, while repeat is
        // reset to OFF, as in each playlist this class builds or receives.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Both builders in this class use the class name as id, and the download-then-play action
        // forwards that id as PLAYLIST_ID.
        builder.id = getClass().getName();
        // The static shared slot is filled before startService, the same handoff savePlaylist
        // uses.
        Radio106916_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106916_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106916_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106916_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106916_track_types);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106916_playlist.json");
        // The manager receives resource array ids rather than values, plus the file name to save
        // to once expansion is done.
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or defers it until the options menu exists.
        updateRefreshMenu();
    }

    /**
     * Hands the current playlist to the manager through its static shared slot and asks it to
     * write Radio106916_playlist.json, the file that loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.action.SAVE", null, this, Radio106916_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106916_playlist.json");
        Radio106916_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * WRITE_SETTINGS is a runtime-granted special permission only from API 23 (M); below that it
     * is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
        // without a phone radio, hides and blocks the ringtone option.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the toolbar text colour to the playback controls; textColor -1 means take it from
     * the toolbar theme, any other value is used as given.
     */
    private void applyToolbarColors(int textColor) {
        int toolbarTheme;

        if (textColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme is set, and accentColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }

        // toolbarTextColor starts as the accent and is replaced by the theme's tint for it when a
        // toolbar theme exists; only accentColor is applied to the views below.
        toolbarTextColor = accentColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Each control is looked up afresh and skipped when absent, so a layout lacking one of
        // them is tolerated.
        ImageView playOrPause = (ImageView) findViewById(R.id.play);
        if (playOrPause != null) {
            playOrPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playOrPause = (ImageView) findViewById(R.id.pause);
        if (playOrPause != null) {
            playOrPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * First step of setting a tone once WRITE_SETTINGS is available: records the request, then
     * either asks for the storage permission or, if it is already granted, sets the tone at once.
     */
    private void handleSetRingtoneRequest(int requestCode, int pos) {
        String permission;

        // The request code goes into pendingPosition and the track index into pendingType;
        // onRequestPermissionsResult reads the index back from pendingType.
        pendingPosition = requestCode;
        pendingType = pos;
        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, a dialog comes first and the system request
            // is only made if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused, so the result arrives in
                                // onRequestPermissionsResult as 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio106916.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPosition);
                                break;
                            // Cancel lands here as well because showPermissionDialog wires both
                            // buttons to this listener.
                            default:
                                pendingPosition = -1;
                                pendingType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPosition = -1;
                        pendingType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. For example code 2 with position 5 sets track 5
            // as the notification sound.
            switch (requestCode) {
                case 1:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPosition = -1;
            pendingType = -1;
        }
    }

    /**
     * Checks that the chosen track can become a tone and hands the work to SetRingtoneService;
     * every rejection is reported with a long toast and nothing is started.
     */
    @SuppressWarnings("deprecation")
    private void setRingtone(int pos, int type) {
        String state;
        AudioItem item = null;

        state = Environment.getExternalStorageState();
        // External storage must be mounted before anything else is checked; the message names the
        // tone type through getRingtoneTypeLabel.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                item = playlist.getItem(pos);
            }
            if (item != null) {
                // Live streams cannot be tones, and a ringtone is refused on a device without
                // telephony; notification and alarm sounds are still allowed there.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item itself, the playlist folder and the RingtoneManager
                // type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position and then serves
     * any pending autoplay request, now that the playlist exists.
     */
    private void refreshPlaylistView() {
        SharedPreferences prefs;

        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as both listeners, and afterwards only
        // given the new playlist, so the RecyclerView keeps the same adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106916);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list view position
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top, when nothing was saved; savePlaybackState writes this key in
            // onPause and before a refresh.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Unlike onServiceConnected, this path plays the launch track when the service is
            // Preparing or paused on another playlist; in both paths the request is cleared
            // afterwards.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAs;
                sameAs = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !sameAs) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAs = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameAs) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with maxAgeMillis passed through
     * as MAX_AGE_MILLISECS; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.action.LOAD", null, this, Radio106916_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106916_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Makes the given row current and tells the service to play it, binding first if needed.
     */
    private void playTrack(int position) {
        AudioItem item;

        if (playlist != null) {
            // The playlist index moves first, so it changes even when the adapter has no item at
            // that position and nothing is sent.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        // Nothing is sent while the service is not connected, since the play action and class are
        // taken from the service instance.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updateNowPlayingUi, which only writes the title
            // while this field is null, take the title from the service's now-playing text again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent, so onServiceConnected runs the usual
                // catch-up once the bind completes.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The playing flag only counts when the service holds this playlist, so another playlist's
        // playback still shows Play here.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The case values are the RingtoneManager constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2)
     * and TYPE_ALARM (4); any other type throws, so callers must pass one of these.
     */
    private String getRingtoneTypeLabel(int type) {
        int resourceId;

        switch (type) {
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            case 1:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. An
     * invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Receives the result of a track-info lookup, and is called directly from onPrepareDialog for
     * a live stream whose URL is the last one marked bad. It clears the running task and pending
     * item at once, then on the handler swaps progress dialog 3 for the info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String sep;

                    removeDialog(3);
                    // A null or empty ShoutcastInfo leaves only the item title. Otherwise a
                    // non-empty song title is appended after two line separators, and status,
                    // listener counts, peak, maximum and bitrate become the shoutcast section, one
                    // per line.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        sep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
                        // A nonzero status reads as online, zero as offline.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + sep + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description starts at the top for a freshly shown dialog; only a saved
                    // instance state brings back an earlier scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share okClickListener, so it receives BUTTON_POSITIVE or BUTTON_NEGATIVE and
     * tells them apart by which; dismissal by back or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True only when both objects exist and the service's playlist counts as the same as this
     * activity's by isSamePlaylist; most UI updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        } else {
            return false;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshPending is set
     * so onCreateOptionsMenu expands it later.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh item and clears refreshPending in either case, so a deferred expand is
     * not replayed after the work is done.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Pulls title, time and button state from the service when it is playing this playlist; with
     * no current track only the time is reset to 0:00.
     */
    private void updateNowPlayingUi() {
        int progress;

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only written when the cached view is null, which is the case after
                // playTrack, onStop or a fresh start.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                progress = audioService.getPosition();
                setCurrentTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                // Restarts the once-a-second progress loop if the service is already playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // The playlist field has already been set to newPlaylist by the receivers, so this
            // branch runs when the service still holds a different object.
            if (!servicePlaylist.equals(playlist)) {
                // A service holding a different playlist keeps it, and the method returns without
                // handing over newPlaylist.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is kept when its item matches the service's current item;
                // for example index 4 stays 4 for the new list. If it is -1 or points elsewhere,
                // the current item is looked up in newPlaylist by identity, then by URI, and an
                // index not valid there is not applied.
                int newIndex = servicePlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        newIndex = newPlaylist.indexOf(trackItem);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(trackItem.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }
            // The new playlist takes the service's playback state so the list can draw the playing
            // row correctly.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // Reached as well when the service had no playlist, which then simply receives
        // newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Saves the scroll position and the playlist's state and current track in the activity's own
     * preferences; it runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        int listIndex;
        int currentIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, stored
            // as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity's getPreferences file, keeps the
     * shuffle and repeat modes apart from the list position saved by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The mode of the playlist, then of the service, then SEQUENTIAL.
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
     * Applies the mode to the activity's playlist and to the service's playlist, which can be
     * different objects, then stores it under PLAYLIST_MODE; a null or empty toastText shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is updated through setRepeatMode and the activity's playlist directly, then the
     * mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A single Toast is created once and reused, so quick repeated toggles replace its text rather
     * than stacking new toasts.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so onSaveInstanceState still
     * keeps the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up lazily and cached; later code, such as progressRunnable and the
     * blink, relies on this field being filled.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityUtils.isReachable(this, "material");
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
     * grant is checked again because the screen returns no useful result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The retry passes pendingPosition as the request code and pendingType as the
                // position, matching how they were stored, and may now prompt for the storage
                // permission.
                if (pendingPosition != -1 && pendingType != -1) {
                    handleSetRingtoneRequest(pendingPosition, pendingType);
                }
            } else {
                pendingPosition = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and shuffle and repeat indicators; play and the other
     * transport buttons do nothing while the service is not connected.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            // Play hands over this playlist and starts from its current index, or 0 without a
            // playlist, so the service plays the row selected here.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this playlist the step is sent to it; otherwise only the local
            // index moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the playlist's
            // current value.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    /**
     * Item ids are track indexes and group ids are actions; unknown groups go to the superclass,
     * and every known group is reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        // An item id of -1 carries no track, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item and showing dialog 3 starts the lookup, which
                        // onPrepareDialog runs for that dialog.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Setting a tone needs two grants in turn: WRITE_SETTINGS on API 23 and later,
                    // through the system screen, then the storage permission inside
                    // handleSetRingtoneRequest.
                    if (canWriteSettings()) {
                        handleSetRingtoneRequest(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleSetRingtoneRequest(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleSetRingtoneRequest(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // share
                String text;
                int messageId;
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            text = buildTrackText(item2);
                            // When no text comes from the track, the share falls back to the app
                            // name in the listening_to format.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppStrings.getAppName(this, stationId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Play and play now both go through playTrack, as a tap on the row does.
            case 14: // play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // play now
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Download then play: the cache service gets a PendingIntent that starts AudioService
            // on this track, carrying a nested PendingIntent that reloads the playlist file.
            // Non-cacheable items and live streams are skipped.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem item2;
                    item2 = playlist.getItem(position);
                    if (item2 == null || !item2.isCacheable() || item2.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own code from RequestCodes.next, since
                    // PendingIntents with the same code and an equal intent would be reused
                    // instead of created.
                    int requestCode = RequestCodes.next();
                    Playlist servicePlaylist = playlist;
                    String title = item2.title;

                    Intent serviceIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                    if (servicePlaylist != null) {
                        serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", servicePlaylist.id);
                    }

                    serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio106916_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                    }
                    Intent syncPlaylistIntent = Radio106916_PlaylistManager.createLoadIntent(this, "Radio106916_playlist.json");

                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), syncPlaylistIntent, 0);
                    serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (pendingIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the URI and the autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri, false, true, pendingIntent);
                        } else {
                            serviceIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop only act on the row the service is currently playing from this
            // playlist; any other row is ignored.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart rewinds the service when the row is the one playing and resets the row's
            // saved cache progress to 0 either way, when the cache service is bound. The list
            // redraws whenever something changed.
            case 18: // restart
                if (audioService != null && playlist != null) {
                    boolean updateViewNeeded = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateViewNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            updateViewNeeded = true;
                        }
                    }
                    if (updateViewNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Plain download, with no autoplay; non-cacheable items and live streams are skipped.
            case 12: // download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 == null || !item2.isCacheable() || item2.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.download(item2.uri);
                    } else {
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item2.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback as there is
            // for download and delete.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 == null) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(item2.uri);
                    } else {
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Explains the need for WRITE_SETTINGS and, on OK, opens the system screen; the answer comes
     * back through onActivityResult with code 50, which retries the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int pos) {

        // Same field use as handleSetRingtoneRequest: request code in pendingPosition, track index
        // in pendingType.
        pendingPosition = requestCode;
        pendingType = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPosition = -1;
                        pendingType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPosition = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Builds the control bar and list, restores dialog and refresh state, then gets a playlist
     * either straight from resources or through the playlist manager, and finally sets the volume
     * stream, content ad and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;
        boolean loadedFromPrefs;
        Display display;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106916_activity_title);
        // The control bar is inflated into the stub; View.NO_ID makes the inflated layout keep its
        // own id, and the stub is hidden if inflation yields nothing.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppStrings.getAppNameRes(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // loadedFromPrefs is true when a track-info dialog or lookup was active at save time,
            // which shortens the playlist load's age limit below.
            loadedFromPrefs = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                loadedFromPrefs = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadedFromPrefs = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for a track to start once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading for this activity no new request is sent, because
        // its broadcast will deliver the playlist.
        if (!Radio106916_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106916_track_types, R.array.Radio106916_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The max age is 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day; 0 is passed
                // instead when restoring track-info state.
                loadPlaylist(showingTrackInfo || loadedFromPrefs ? 0 : 86400000L);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio106916/radio_playlist_480537_260045_106916";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio106916_track_files, R.array.Radio106916_track_titles, R.array.Radio106916_track_descriptions, R.array.Radio106916_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; after recreation the saved values
                // restored above are kept.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio106916_track_types, R.array.Radio106916_track_files);
            }
            if (Radio106916_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Colours come from the toolbar theme now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * gathered; onPrepareDialog fills and starts them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from filling the dialog
                                // and keeps it from being marked for restore.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so showTrackInfo is not reached for it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;

        // The share item is forced to always show as an action with its icon, or removed entirely.
        if (shareMenuShown) {
            menuItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only when the playlist can be refreshed; a pending expand is
        // replayed now that the item exists.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        int id = item.getItemId();
        // This screen always answers with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            handled = true;
            // The scroll position and track are saved before the playlist is rebuilt, so
            // refreshPlaylistView can scroll back.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            // These two items leave handled false, so the superclass also receives them after the
            // mode is set.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items are only treated as handled when a playlist exists.
            if (playlist != null) {
                handled = true;
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            handled = true;
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the URI of a remote current item; without a current track the playlist's
            // current item is used, and the app name is the last fallback.
            String text = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildTrackText(currentItem);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppStrings.getAppName(this, stationId));
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }

        // Items handled here return true without reaching the superclass; others return whatever
        // it reports.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll and track even if the process ends before onStop.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Dialog 2 shows each section only when its text is non-empty; dialog 3 picks a lookup task by
     * item type and starts it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        View heading;
        View divider;
        TextView textView;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Nothing is filled unless the dialog is meant to be shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Empty artist hides the heading, divider and text together; album, year and
                // shoutcast below follow the same pattern.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have no height to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // getting track info
                if (pendingTrackInfoItem != null) {
                    AudioItem trackInfoItem = pendingTrackInfoItem;
                    if (trackInfoItem.type.isLiveStream()) {
                        // A live stream whose URL is the last one marked bad skips the network
                        // lookup and shows just the title.
                        if (!isNewHtml(trackInfoItem.uri)) {
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        } else {
                            pendingTrackInfoItem = trackInfoItem;
                            ShoutcastTrackCallback callback = new ShoutcastTrackCallback(this, trackInfoItem);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackInfoItem.uri});
                        }
                    } else {
                        pendingTrackInfoItem = trackInfoItem;
                        TrackCallback callback = new TrackCallback(this, trackInfoItem);
                        // Assets are opened from the playlist folder, for example folder F and uri
                        // t.mp3 give F/t.mp3; with an empty folder the URI is used alone.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String currentUrl = trackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : "Radio106916/radio_playlist_480537_260045_106916";
                                String path;

                                if (folder == null || "".equals(folder)) {
                                    path = currentUrl;
                                } else {
                                    path = folder + "/" + currentUrl;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exception) {
                                // A missing asset clears the lookup state and posts an error
                                // runnable so the progress dialog can be dealt with on the
                                // handler.
                                exception.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, trackInfoItem));
                                }
                            }
                        } else {
                            // Other non-asset, non-live items are read by StreamInfoTask from
                            // their URI.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // No pending item, for example after recreation lost it, posts
                    // MissingItemRunnable instead of starting a lookup.
                    handler.post(new MissingItemRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission codes match the ones handleSetRingtoneRequest sends; pendingType holds
        // the track index. A denial sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingPosition = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist re-runs the last manager step: EXPANDED expands
        // again, SAVED loads with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio106916_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks a configuration change in progress; onPause sets it back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here are the ones onCreate reads back.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only captured while the info dialog is showing, otherwise the
        // last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read each time the activity becomes visible, so a changed preference applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 binds and creates the service if needed;
            // onServiceConnected then syncs the playlist.
            Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop nulls them,
        // so a start-stop cycle registers each once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes from the service if it is already connected; otherwise onServiceConnected does
        // it after binding.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if(playlistExpandable && !Radio106916_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Bindings are released only if they were completed, and the flags cleared so onStart
        // binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // The blink is stopped and the time forced visible so it is not left hidden while the
        // activity is away.
        if (blinkHandler != null) blinkHandler.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout controlsView;
        // A background colour of -1 leaves the control bar background unchanged; the text colour
        // is handled by applyToolbarColors, where -1 means take it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * State of the track-info flow, shared with the lookup tasks and callbacks: the last URL that
     * failed, the item being looked up, the running task and whether dialog 2 is up.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Texts for dialog 2 and its scroll position, saved and restored with the instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private boolean isNewHtml(String url) {
        // A null URL is never treated as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Mirrors AudioService broadcasts into the control bar and the list, but only while the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg;
            RecyclerView.Adapter adapter;
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so this screen does not show its
            // state.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                msg = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(msg);
                switch (playbackState) {
                    // Preparing clears the time and seek bar, shows Pause and takes the new title
                    // from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing reloads the whole now-playing state, which also restarts the
                    // progress loop.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and makes the elapsed time blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    // Stopped resets time and seek bar, shows Play and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so the row marks follow the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg2 = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text while stopped is
                // blanked unless the title already reads no_track.
                if (msg2 == null || msg2.length() == 0) {
                    msg2 = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg2 = "";
                    }
                }
                setTrackTitle(msg2);
            } else if ("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                String msg2 = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                // The error message replaces the title; a broadcast without one changes nothing.
                if (msg2 != null) {
                    setTrackTitle(msg2);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Background pass that brings the cache service's records in line with the files and with
     * current playback; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio106916 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            int count;
            AudioItem currentItem;
            boolean isCurrentItem;
            CacheItem.CacheState state;
            boolean changed = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Connectivity feeds the downloaded test, and an unmetered network is required before
            // queued items are started.
            boolean cacheAllowed = NetworkUtils.isConnected();
            boolean queueAllowed = NetworkUtils.isUnmetered();

            // With a connected service each tracked item is checked for files, queue and play
            // state; without it, only the downloaded state is checked.
            if (activity.audioService != null) {
                boolean sameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, an empty item stands in for the current
                // one, so no row matches it.
                currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();

                count = activity.playlist.size();
                changed = false;
                // The loop checks isCancelled each round, so onStop's cancel ends it early.
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    isCurrentItem = item.isSameAs(currentItem);

                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A record marked downloaded whose file is missing, or checked while
                        // offline, is marked not downloaded.
                        if (cacheItem.downloaded) {
                            boolean downloaded = cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!downloaded) {
                                activity.audioCacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean downloaded = cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!downloaded) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setItemDownloaded(url, true);
                            }
                            changed = true;
                        }
                        state = cacheItem.state;
                        if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!sameAs || !isCurrentItem) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The rest applies only to the service's current item on this playlist.
                    if (!sameAs || !isCurrentItem) {
                        continue;
                    }
                    // The current item is marked STREAMING or PLAYING by how the service plays it,
                    // or PAUSED when paused.
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                        } else {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                        }
                        changed = true;
                    } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
            } else {
                count = activity.playlist.size();
                changed = false;
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String url = item.uri;
                        if (!activity.audioCacheService.isTracked(url)) {
                            continue;
                        }
                        CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem2.downloaded) {
                            boolean downloaded = cacheAllowed && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem2.fileName)).exists();
                            if (!downloaded) {
                                activity.audioCacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean downloaded = cacheAllowed && activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem2.fileName)).exists();
                            if (!downloaded) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setItemDownloaded(url, true);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean trackInfo = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && trackInfo.booleanValue() && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the activity's, a
     * missing saved playlist triggers expansion, and an expansion error stops refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String statusString;
            Playlist.RepeatMode repeatMode;
            boolean updatePlayImmediately = false;
            Playlist.ShuffleMode shuffleMode;
            Playlist sharedPlaylist;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service receives the new playlist directly if it
                // had none or held the one being replaced.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updatePlayImmediately = true;
                    }
                }
                repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode runs before the swap, so the new playlist inherits the old
                // playlist's shuffle mode.
                shuffleMode = getPlaylistMode();

                // The loaded playlist comes from the manager's static shared slot, not from the
                // broadcast itself.
                sharedPlaylist = Radio106916_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried over before the list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Saving right after loading writes the file back with the modes set above.
                    savePlaylist();

                    if (updatePlayImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        updatePlayImmediately = true;
                    }
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                sharedPlaylist = Radio106916_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updatePlayImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Refresh progress ends whether or not a playlist was delivered.
                stopRefreshing();
            } else if ("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                statusString = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error has a visible effect; load and save errors are
                    // accepted silently.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }
}
