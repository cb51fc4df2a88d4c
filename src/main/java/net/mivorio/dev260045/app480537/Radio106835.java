/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and lets the user share a
 * track, view its details, manage its cached download, or set it as ringtone, notification or
 * alarm sound. onCreate builds the playlist straight from resource arrays, or, when the playlist
 * is expandable, asks Radio106835_PlaylistManager to load it from JSON; the manager's broadcasts
 * then install the result through PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three local receivers, and onStop undoes each of these steps, so the two
 * methods must stay paired. The playlist and audioService fields are shared by nearly every
 * method, and playback UI changes are mostly applied only when both refer to the same playlist.
 * Ringtone actions pass through a write-settings check, then a storage-permission check, then
 * SetRingtoneService, with pendingRequestCode and pendingRequestType carrying the request across
 * the system screens and dialogs.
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

public class Radio106835 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /////////////////////////////////////////////////////////////////
    // Variables - Private - Static

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /////////////////////////////////////////////////////////////////
    // Variables - Private - Instance

    int appNameRes = -1;

    /**
     * Set only by onToolbarSwatchReady when it gets a real colour (not -1), and painted as the
     * background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found. It
     * is saved under "StatusText" and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;

    /**
     * Registered in onStart and unregistered in onStop; null means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved across recreation and reapplied by a
     * posted scrollTo once dialog 2 has laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text shown by track-info dialog 2. They are filled by showTrackInfo
     * or by the asset-failure path in onPrepareDialog, read back in onPrepareDialog, and stored in
     * the instance-state bundle under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value restored in onCreate means a
     * fetch was interrupted, which makes the playlist reload with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml against a live-stream URI; a match skips the Shoutcast fetch. It is
     * volatile, so a write from another thread is visible here, and it is kept across recreation
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Nearly every
     * caller checks it for null, because taps and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * When this is null, cache actions fall back to sending intents to AudioCacheService instead
     * of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily by setTrackTitle. updateNowPlayingUi writes the title only while this field
     * is null, so playTrack and onStop clear it to force a title refresh on the next update.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText. progressBlinker toggles its visibility while
     * playback is paused.
     */
    private TextView currentTimeView;

    /**
     * updatePlayPauseButtons keeps exactly one of play and pause visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up only in the Stopped broadcast branch and cleared in onStop. The progress code
     * checks it for null and otherwise updates only the time text.
     */
    private SeekBar seekBar;

    /**
     * Set in onCreate. playTrack, onClick and the receivers call getAdapter on it without a null
     * check, so onCreate must have run before them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is replaced by the manager's loaded or expanded result,
     * or by the service's own instance when onServiceConnected finds both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoaderTask cacheHelper;

    /**
     * Holds which action a pending ringtone request is for: 1 ringtone, 2 notification, 3 alarm.
     * These match the context-menu group ids and the permission request codes. -1 means nothing is
     * pending. pendingRequestType holds the playlist position of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, with its text replaced on each call.
     */
    private Toast toast = null;

    /**
     * Replaced by applyColorTheme. textColorAlt starts as the same value and is recomputed as the
     * theme's tint of textColor.
     */
    private int textColor = 0xDFFFFFFF;
    private int textColorAlt = 0xDFFFFFFF;

    /**
     * serviceStarted marks that a bind is already under way, so a second onStart before the
     * connection arrives does not bind again. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * This flag, and the notification, alarm and share flags that follow, decide which entries
     * onCreateTrackContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * The blinker's toggle state: each tick applies the current value, then flips it.
     */
    private boolean timeVisible = false;

    /**
     * Created with the looper of the thread that builds the activity. Callbacks from the info
     * tasks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is used at most once,
     * by onServiceConnected or refreshList, whichever runs first with both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the track resources describe an expandable playlist. It switches onCreate to
     * loading through the manager, and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the playlist and the service are available. onCreate sets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh menu item whose action view shows progress. It is null when the menu has not
     * been created yet or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request that arrived before refreshItem existed, so that
     * onCreateOptionsMenu can replay it. It is also kept across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry.
     */
    private boolean refreshNeeded;

    /**
     * True while track-info dialog 2 is meant to be open. OK or cancel clears it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Connects this screen to AudioService. On connect it shares one playlist instance with the
     * service where possible and runs any auto-play that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder carries the service through serviceRef. get() can yield null, and the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first, so they show the service's state before
            // any playlist exchange.
            updateNowPlayingUi();

            // A paused service that is playing this playlist makes the time text blink straight
            // away.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                        && progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // If the service holds a non-empty playlist that matches ours, the service's instance
            // is adopted, so both sides share one current index and state. If the service has no
            // playlist or an empty one, ours is given to it. A different non-empty playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // The same player-type value (3) that this class sends in every
                        // PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }

                // Auto-play starts only if the service is stopped, or is paused on a different
                // playlist, so music already playing is not interrupted. For example, if the
                // service is playing another playlist, nothing starts, yet the request is still
                // cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService and points it at its cache files as soon as the binding is
     * made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio106835_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The helper depends on the bound cache service, so it is dropped together with the
            // binding.
            cacheHelper = null;
        }
    };

    /**
     * Blinks the time text while playback is paused. It is started on Paused and stopped on
     * Preparing, Playing and Stopped. onStop makes the text visible again so it is never left
     * hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // timeVisible starts false, so the first tick hides the text and the next one
                // shows it again.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Shows the service position in the seek bar (when present) and in the time text. It reposts
     * itself every 1000 ms only while the service is playing, so the loop ends by itself on pause
     * or stop. updateNowPlayingUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposted on whichever view exists, so the next update runs on the main
                        // thread one second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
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
     * Builds share text for a track: title, then any of artist, album and year in parentheses,
     * then the URI for remote items. For example, title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; album "B" with year "1999" and no artist gives "Song (B, 1999)". A
     * title-less item uses only its URI, and a null item gives an empty title. The result is
     * formatted through the listening_to string.
     */
    private String describeItem(AudioItem item) {

        String shareText;
        String title = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                title = item.title;
                if (hasAuthor || hasAlbum || hasYear) {
                    title += " (";
                    if (hasAuthor) {
                        title += author;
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
                // Remote items also share their URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

            } else {
                // In this title-less branch the URI becomes the whole title, so the remote-URI
                // suffix is not added a second time.
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, title);
        return shareText;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, once storage write permission is
     * available. code is 1, 2 or 3 and type is the playlist position. Both are saved first,
     * because a permission grant arrives later in onRequestPermissionsResult, which reads the
     * position from pendingRequestType.
     */
    private void handleRingtoneRequest(int code, int type) {

        pendingRequestCode = code;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a dialog comes first; only its
            // positive button goes on to request the permission, and any other choice or a cancel
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio106835.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });

            } else {
                // The request code equals the action code, so onRequestPermissionsResult can map
                // the result back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        }
        else {
            // The permission is already held, so the ringtone is set at once and the pending
            // request is cleared.
            switch (code) {
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMilliSecs is passed
     * through as the maximum age; 0 is used when info state was restored, otherwise one day. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second case
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.action.LOAD", null, this,
                Radio106835_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106835_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                              DialogInterface.OnClickListener clickListener,
                              DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the fields of dialog 2 from an item and its Shoutcast info, then swaps progress dialog
     * 3 for dialog 2. It clears trackInfoTask and trackInfoItem first, so a recreation after this
     * point does not restart the fetch. The UI work is posted to handler because callers may run
     * off the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    // Comparing against ShoutcastInfo.empty() by identity means the shared "no
                    // info" instance. A null info is treated the same way.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is added after a blank line. For example, item
                        // title "Station" and song "Tune" give "Station", an empty line, then
                        // "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // A non-zero status picks the online text. The four counters and the
                        // bitrate each go on their own line through formatted strings.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // These sections are blanked so that onPrepareDialog hides their headings and
                    // dividers.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New information always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist (which may be
     * the same object), then stores it under PLAYLIST_MODE in the shared audio preferences. A
     * toast is shown only for non-empty text; menu callers pass null to skip it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefEdit = preferences.edit();
            if (prefEdit != null) {
                prefEdit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                prefEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode. The service takes the mode through
     * setRepeatMode, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefEdit = preferences.edit();
            if (prefEdit != null) {
                prefEdit.putString("REPEAT_MODE", mode.name());
                prefEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows pause while playing and play otherwise. playing is forced to false when the service is
     * playing some other playlist, so this screen offers play in that case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return null != html && !html.equals(lastBadHtml);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to let the app change system settings before a ringtone can be set. The code
     * and position are kept, the positive button opens the system screen for this package, and
     * onActivityResult resumes the request when result 50 comes back.
     */
    private void showWriteSettingsDialog(final int type, final int position) {
        pendingRequestCode = type;
        pendingRequestType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Makes position the current index, hands the playlist to the service and sends it a play
     * command for that index. The index is set even when nothing is sent, which happens if the
     * adapter has no item there or the service is not connected. If the service is not bound yet,
     * it is bound with the same intent; otherwise the UI is refreshed right away.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);
            Intent cmdIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            cmdIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position);
            startService(cmdIntent);
            // Clearing the cached view lets updateNowPlayingUi rewrite the title for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(cmdIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Records the text before touching the view, so onSaveInstanceState keeps it even when the
     * view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Chooses the text colour and tints the play, pause and stop icons and the title and time text
     * with it. -1 means derive the colour from the toolbar theme; if there is no theme resource,
     * the previous colour stays. textColorAlt becomes the theme's tint of that colour, or stays
     * equal to it when there is no theme.
     */
    private void applyColorTheme(int textColor) {

        if (textColor == -1) {
            int resIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resIndex != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resIndex));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        textColorAlt = this.textColor;
        int resIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resIndex != 0) {
            this.textColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resIndex), this.textColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid position, a non-null
     * item, a non-live-stream item, and a phone for TYPE_RINGTONE. It then passes the item, the
     * playlist folder and the type to SetRingtoneService. Each failed check shows its own long
     * toast and stops.
     */
    private void setRingtone(int position, int type) {

        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, so callers must
     * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Rebuilds the playlist from the resource arrays in the background. The manager is given an
     * empty playlist carrying this screen's folder, source, shuffle mode, OFF repeat and id, plus
     * the resource ids it needs, and is told to save afterwards. The result comes as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the refresh progress started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106835_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio106835/radio_playlist_480537_260045_106835";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The same id as the playlist built in onCreate.
        builder.id = this.getClass().getName();
        Radio106835_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106835_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106835_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106835_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106835_track_types);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106835_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the playlist into the adapter, creating it on first use, and scrolls to the row stored
     * under "listIndex" by savePlaybackState (0 if none). It then runs pending auto-play with the
     * same guard as onServiceConnected: play only if the service is stopped, or paused on another
     * playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio106835 );
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested track is cleared whether or not it played; the shared reset
                    // below then clears autoPlayPending too.
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    // With nothing to auto-play, the method returns before the reset of
                    // autoPlayPending.
                    return;
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences shared under a fixed name, holding shuffle and repeat modes. They are separate
     * from getPreferences, which this activity uses for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from this screen's playlist if there is one, else from the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the player state and the current track index in the
     * activity's preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, and that is stored as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEdit = preferences.edit();
                if (prefEdit != null) {
                    prefEdit.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEdit.putString("playerState", playlist.playerState.name());
                        prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEdit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to write the playlist to JSON. The playlist is handed over through
     * the static setter before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.action.SAVE", null, this, Radio106835_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106835_playlist.json");
        Radio106835_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A negative position (RecyclerView reports -1 for no position) is ignored.
     */
    @Override
    public void onTrackSelected(int position) {

        if (position < 0) {
            return;
        }

        // Issue commands to service to load and play the playlist
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, and its group id picks the action that
     * onContextItemSelected runs: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. A null
     * item at a valid index gets a generic header and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106835_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 is the write-settings screen started by showWriteSettingsDialog. If
        // permission was granted, the saved request goes on to the storage-permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            // Returning from the system write-settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    this.handleRingtoneRequest(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play, pause and stop need a connected service. Previous and
     * next send service commands when the service is playing this playlist; otherwise they move
     * this playlist's current index locally and redraw the rows. The shuffle and repeat indicators
     * cycle their modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent cmdIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                cmdIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                cmdIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                startService(cmdIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

            } else if (id == R.id.pause && audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

            } else if (id == R.id.stop && audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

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
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or repeat mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Runs the context-menu action named by the group id, on the row whose position is the item
     * id. Cases that break reach the final return true, so they consume the selection without
     * passing it to super. Only unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean handled = false;

        switch (item.getGroupId()) {

            // Groups 1 to 3 share one flow: with write-settings permission, go to the
            // storage-permission step; without it, ask for write-settings first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // Falls back to naming the app when the description is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Records the item and opens progress dialog 3; onPrepareDialog then starts the
            // matching info task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a cacheable, non-live item and plays it once the download finishes. The
            // play command is wrapped in a PendingIntent handed to the cache service, and it
            // carries a second PendingIntent that reloads the playlist. Each PendingIntent gets a
            // fresh RequestCodes.next() code, so it does not replace another pending intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pi = null;
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            intent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio106835_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio106835_PlaylistManager.createLoadIntent(this, "Radio106835_playlist.json");
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            pi = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pi == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the play intent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pi);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            // Same download as group 11, without auto-play.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the row is the service's current track on this playlist.
            case 16:
                handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets a track's saved progress. For the service's current track the playback
            // position is reset too. Otherwise only the cache record changes, which needs the
            // bound cache service. Rows are redrawn when anything was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores the info-dialog and menu state, then gets the
     * playlist. With no manager load under way, an expandable playlist is loaded through the
     * manager and any other is built directly from resources. During a load, only the progress
     * state is restored. receivers and service bindings wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106835_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID) the inflated layout keeps the id set in its own XML, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameRes == -1) {
            appNameRes = AppStrings.getAppNameRes(this);
        }

        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info fetch was in progress; gettingInfo forces a fresh
            // playlist load below.
            if (trackInfoItem != null) gettingInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only an explicit extra requests auto-play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio106835_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106835_track_types, R.array.Radio106835_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 0 when info state was restored, which forces a fresh load,
                // and otherwise 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : 24*60*60*1000);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio106835/radio_playlist_480537_260045_106835";

                // Fixed playlist: tracks come straight from the four parallel resource arrays,
                // with no manager round trip.
                Playlist.PlaylistBuilder dirResult = builder.addTracks(
                        this, R.array.Radio106835_track_files, R.array.Radio106835_track_titles,
                        R.array.Radio106835_track_descriptions, R.array.Radio106835_track_types);

                dirResult.source = Playlist.PlaylistSource.AUTOMATIC;
                dirResult.shuffleMode = getPlaylistMode();
                dirResult.repeatMode = Playlist.RepeatMode.OFF;
                dirResult.id = this.getClass().getName();

                playlist = dirResult.build();
                refreshList();
            }

        } else {

            // On a fresh start during a load, expandability is worked out again; after recreation
            // the restored values are kept. A running expansion gets its progress indicator back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106835_track_types, R.array.Radio106835_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio106835_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout nativeAdsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, nativeAdsLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyColorTheme take the colour from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo, so a recreation
        // does not reopen it. Dialog 3 is an indeterminate progress dialog shown while info is
        // fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item, and removes the managed
                        // dialog so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Share is shown as an action when enabled and removed otherwise. The refresh entry is kept
     * only when refreshNeeded, and a progress request made before the menu existed is replayed now
     * that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout stub = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, stub);
    }

    @Override
    protected void onDestroy() {

        // Cancels any info fetch so its callback cannot show a dialog on a destroyed activity, and
        // drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text whenever the service has a current
     * track, whatever its playlist, adding the URI for remote items; otherwise it uses
     * describeItem on this playlist's current track. Repeat entries need a playlist. Shuffle
     * entries leave handled false, so super also gets them. Refresh saves the list position before
     * expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText += describeItem(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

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

            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                handled = true;
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
        }

        // Unhandled entries go to super, and its result is returned.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position so refreshList can restore it when the list is rebuilt.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        // Dialog 2: fills the title, or a no-title text, then shows or hides each optional section
        // (artist, album, year, Shoutcast, description) together with its heading and divider,
        // depending on whether its text is non-empty. Dialog 3: starts the fetch for
        // trackInfoItem.
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; before that, scrollTo has nothing to scroll.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                return;

            case 3:

                // Live streams get a Shoutcast fetch unless their URI equals lastBadHtml, in which
                // case the dialog opens at once with empty info. Other items get an asset task for
                // bundled files or a stream task for URIs. Each task gets a listener built from
                // this activity and the item.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.hasNewHtml(item.uri)) {
                            this.trackInfoItem = item;

                            ShoutcastInfoTaskListener listener = new ShoutcastInfoTaskListener(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                            return;
                        }
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    } else {
                        trackInfoItem = item;

                        AudioInfoTaskListener listener = new AudioInfoTaskListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder, or to the fixed
                                // folder when there is no playlist. For example, folder "F" and
                                // uri "a.mp3" open "F/a.mp3"; an empty folder leaves the uri as
                                // is.
                                String currentFolder = playlist != null ? playlist.folder : "Radio106835/radio_playlist_480537_260045_106835";
                                if (currentFolder != null && !"".equals(currentFolder)) {
                                    filename = currentFolder + "/" + filename;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                                return;
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the dialog still opens with the
                                // title and description the item already holds.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                    }
                }

                // With no item to fetch, only the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleRingtoneRequest and map to the three ringtone types, using the
     * saved position. A denial does nothing more. The pending request is cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * On returning to a stopped screen, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED expands it again, SAVED reloads it with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio106835_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being kept; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back. The info item is stored only while a fetch is
     * pending, and the scroll offset only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Key "LastBad7Html" must match the key read in onCreate.
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, unless it is bound or a bind is already under way, and binds the
     * cache service. Each receiver is registered only when its field is null, so a repeated
     * onStart does not register twice. The UI is then refreshed from whatever service state is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The START action and player type 3 go along with the bind intent.
            Intent cmdIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            cmdIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(cmdIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Radio106835_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so that the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the blink and restores the time text. The title and seek-bar views are dropped so
        // they are looked up again, and refresh progress is hidden.
        if (progressBlinker != null) progressBlinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch colour, so the background stays as it is. The title colour is always
        // applied, and -1 there makes applyColorTheme use the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /////////////////////////////////////////////////////////////////
    // BroadcastReceiver classes

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * Mirrors AudioService broadcasts into the controls: playback state, position, now-playing
         * text and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts from services running other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter;

                // valueOf needs the STATE extra to name a PlaybackState constant; a null or
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: show its title and the pause button, stop blinking,
                    // and reset progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Playing:
                        // updateNowPlayingUi also restarts the one-second progress loop.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop, but the no_track placeholder is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the per-track state they show stays
                // current.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While the service is stopped and a real
                // title is on screen, any new text blanks the title instead. For example,
                // statusText "Song" with an incoming "Song" after a stop gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Errors take the place of the track title.
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        /**
         * Ignores every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        /**
         * Both actions it is registered for are matched but lead to no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * Installs playlists produced by the manager service. LOADED and EXPANDED replace this
         * screen's playlist, reset its repeat mode to OFF, keep the current shuffle mode and pass
         * it to the service. NOT_LOADED starts an expansion instead, and an expansion error hides
         * the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check whether the service has no playlist or the same playlist.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Worked out against the old playlist, before the swap below. A service with
                    // no playlist counts as "same", so it will receive the new one.
                    samePlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }

                // Apply repeat and shuffle modes to the loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the new playlist inherits the old one's
                // shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tp = Radio106835_PlaylistManager.getCurrentPlaylist();
                if (tp != null) {
                    playlist = tp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshList();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check whether the service has no playlist or the same playlist.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    samePlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }

                // Apply repeat and shuffle modes to the expanded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tp = Radio106835_PlaylistManager.getCurrentPlaylist();
                if (tp != null) {
                    playlist = tp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager had no playlist, so the indicator does not stay on.
                hideRefreshProgress();

            } else if ("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                // valueOf needs the STATUS extra to name a PlaylistStatus constant; an unknown
                // name throws, while null returns early above.
                switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                }
            }
        }

        // Hands the new playlist to the service, keeping its current track when the service plays the same playlist.
        private void syncPlaylistToService(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.equals(Radio106835.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        // For example, service index 2 holding the item the service is playing
                        // keeps index 2. If that item has moved to row 5 of the new list, indexOf
                        // finds 5. If it is not found at all, the index stays -1 and is not
                        // applied.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The new playlist takes the service's playback state, so rows show the right
                    // play or pause state.
                    playlist.playerState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record in the background with the files on disk and
     * the service's playback, and reports whether any record changed so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Radio106835 activity;

        final protected Object doInBackground(Object... objects) {

            boolean changed = false;

            // With no playlist or cache service there is nothing to check, and false is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            boolean networkAvailable = NetworkUtils.isConnected();
            boolean networkUnmetered = NetworkUtils.isUnmetered();
            AudioItem item;
            int n;
            String cacheKey;
            CacheItem cacheItem;
            int i;
            CacheItem.CacheState cacheState;

            if (activity.audioService != null) {
                boolean servicePlaylistSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service is playing another playlist, items are compared with
                // AudioItem.empty() instead of a real current item.
                AudioItem serviceItem = servicePlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                n = activity.playlist.size();
                for (i = 0; i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    cacheKey = item.uri;
                    boolean currentItem = item.isSameAs(serviceItem);

                    if (activity.audioCacheService.isTracked(cacheKey)) {
                        cacheItem = activity.audioCacheService.getCacheItem(cacheKey);

                        // A record marked downloaded is cleared when there is no network
                        // connection, no file name, or no file at its cache path.
                        if (cacheItem.downloaded) {
                            if (!(networkAvailable
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists())) {
                                activity.audioCacheService.setItemDownloaded(cacheKey, false);
                                changed = true;
                            }
                        }

                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (networkAvailable
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                activity.audioCacheService.setItemDownloaded(cacheKey, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        cacheState = cacheItem.state;

                        // Queued items start downloading only on an unmetered network, and only if
                        // they are cacheable and not live streams.
                        if (networkUnmetered && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on anything other than the service's
                            // current item is turned into STOPPED.
                            if (!servicePlaylistSame || !currentItem) {
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The service's current item is marked STREAMING or PLAYING while playing, or
                    // PAUSED while paused.
                    if (servicePlaylistSame && currentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;

                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without a service, only the download flags are checked against the files;
                // playing states are left untouched.
                n = activity.playlist.size();
                for (i = 0; i < n; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    cacheKey = item.uri;
                    if (activity.audioCacheService.isTracked(cacheKey)) {
                        cacheItem = activity.audioCacheService.getCacheItem(cacheKey);
                        if (cacheItem.downloaded) {
                            if (!(networkAvailable
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists())) {
                                activity.audioCacheService.setItemDownloaded(cacheKey, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (networkAvailable
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                activity.audioCacheService.setItemDownloaded(cacheKey, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        final protected void onCancelled() {
        }

        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled and something changed.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise progressPending stays
     * true so that onCreateOptionsMenu shows the progress once the item exists.
     */
    private void showRefreshProgress() {
        progressPending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    /**
     * Collapses the progress view if there is one, and drops any request still waiting for the
     * menu.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when the service is
     * playing this playlist. The title is written only when the cached view is null. While the
     * service is playing, progressUpdater is scheduled one second ahead. With no current track the
     * time shows "0:00".
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else  {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }
}
