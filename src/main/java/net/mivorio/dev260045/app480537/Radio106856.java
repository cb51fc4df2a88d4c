/*
 * Drives a radio-style track list screen: it shows a playlist, starts and controls playback
 * through a bound AudioService, and keeps download state in step with a bound AudioCacheService.
 * The playlist comes either straight from resource arrays or from the Radio106856_PlaylistManager
 * service, which answers LOAD, EXPAND and SAVE requests with local broadcasts.
 * PlaylistManagerReceiver swaps in each new playlist and pushes it to the player service.
 * AudioServiceReceiver mirrors player state onto the play/pause buttons, seek bar, time text and
 * title. onStart binds both services and registers the receivers, onStop undoes both, and nearly
 * every handler first checks whether the service is playing this screen's playlist.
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
 * Handles the transport buttons through View.OnClickListener and the list rows through the
 * adapter's tap and context-menu callbacks. The fields below are shared between lifecycle
 * callbacks, service connections and broadcast receivers, so most methods null-check them before
 * use.
 */
public class Radio106856 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * String resource id of the app name, used for the share text fallback; -1 until onCreate
     * resolves it.
     */
    int appLabelRes = -1;
    /**
     * Which media action (1 ringtone, 2 notification, 3 alarm) and which track position wait on a
     * permission step; -1 in either means nothing is pending, and every dialog outcome or
     * permission result resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingMediaType = -1;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour last received from onToolbarSwatchReady, also painted onto the controls
     * bar.
     */
    private int toolbarColor;

    private Toast toast = null;

    /**
     * Starting values only; applyToolbarColor replaces both once the theme or toolbar colour is
     * known.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set from the binder in onServiceConnected; onDestroy drops it, and almost every caller
     * null-checks it because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection, while serviceBinding marks a bind that was
     * requested but not yet connected, so onStart and playTrack never bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True while the cache service connection is live; checked before binding in onStart and
     * unbinding in onStop.
     */
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The context menu offers and handles ringtone, notification and alarm entries only when these
     * flags are true; canShare gates the per-track Share entry and showShareMenuItem the toolbar
     * Share action.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareMenuItem = true;

    private AudioCacheService audioCacheService;
    /**
     * Both are created in onCreate; savePlaylistPosition and refreshPlaylistView use the layout
     * manager to save and restore the scroll row.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Non-null only when the options menu was built with needsRefresh set; refreshPending
     * remembers a spinner request made before the menu existed, and onCreateOptionsMenu replays
     * it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needsRefresh;
    /**
     * The playlist shown in the list; replaced whole when the playlist manager reports a loaded or
     * expanded list.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task; onStop cancels and forgets it so it cannot touch the list after
     * the screen stops.
     */
    private LoaderTask cacheWatcher;
    private CacheSyncTask cacheTask;

    /**
     * Flipped on each blink tick to alternate the time text between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Posts track-info work onto the main thread, since info callbacks may arrive from background
     * tasks.
     */
    private final Handler uiHandler = new Handler();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Each tick flips the time text's visibility, which makes the elapsed time blink while
     * playback is paused; the Playing, Stopped and Preparing states stop it and force the text
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Reads the service's position, writes it to the seek bar and the time text, and reposts
     * itself every 1000 ms only while the service reports playing. The loop therefore ends by
     * itself on pause or stop, and updateNowPlayingUi starts a new one. A position of -1 means
     * none is known and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through the time view instead.
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setCurrentTime(TimeFormatter.format(duration));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String statusText;
    /**
     * On connect this caches the service, syncs the screen with any background playback,
     * reconciles the two playlists, and then carries out at most one pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Sync UI with current status here in case audio is playing in background
            updateNowPlayingUi();
            // A paused track of this playlist should show a blinking time right away, as it does
            // after a Paused broadcast.
            if (null != audioService && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Time should blink if paused
                    if (null != blinkTimer) {
                        blinkTimer.start();
                    }
                }
            }

            // Playlist may already be initialized
            if (null != playlist && null != audioService) {
                // If the service already holds a non-empty list matching ours, its instance is
                // adopted so the current index and state match the service. If the service's list
                // is null or empty, ours is pushed instead. A non-empty unrelated list is left
                // playing untouched.
                Playlist playing = audioService.getPlaylist();
                if (null != playing && playing.size() != 0) {
                    // Use the service's playlist if it matches ours
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    // Make the service use our playlist since its playlist is empty
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }

                // autoPlayTrack comes from the launch intent. It plays only when the service is
                // stopped, or is paused on a different playlist, so playback already running for
                // this list is not restarted. It is cleared after one attempt so a later reconnect
                // does not replay it.
                if (autoPlayTrack >= 0) {
                    // Handle request to start playing automatically
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, selects its shared cache file and then merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio106856_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Builds "title (album, artist, year)" with only the parts that are present, appends the URI
     * for remote items, falls back to the URI for untitled items, and wraps the result in the
     * listening_to string. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)".
     */
    private String describeNowPlaying(AudioItem nowPlaying) {
        String desc = "";
        if (null != nowPlaying) {
            if (null != nowPlaying.title && nowPlaying.title.length() > 0) {
                String album = nowPlaying.album;
                String artist = nowPlaying.artist;
                // The local named shoutcast holds the item's year field.
                String shoutcast = nowPlaying.year;

                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasShoutcast = null != shoutcast && shoutcast.length() > 0;

                desc = nowPlaying.title;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasShoutcast) {
                            desc += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasShoutcast) {
                            desc += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        desc += shoutcast;
                    }
                    desc += ")";
                }
                // Remote items also get their stream URI, separated by a space.
                if (nowPlaying.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += nowPlaying.uri;
                }

            } else if (null != nowPlaying.uri && nowPlaying.uri.length() > 0) {
                desc = nowPlaying.uri;
            }
        }
        return getString(R.string.listening_to, desc);

    }
    /**
     * The second argument is the track position from the context menu and is passed on as
     * setTrackAsMedia's track index. Without storage permission it either shows a rationale dialog
     * or requests the permission directly, and the request code routes the answer in
     * onRequestPermissionsResult. With permission granted it acts at once.
     */
    private void setAsMediaWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingMediaType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code so
                                        // onRequestPermissionsResult can tell which media type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio106856.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending action so a later result
                                        // cannot act on a stale track.
                                        pendingRequestCode = -1;
                                        pendingMediaType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingMediaType = -1;
                            }
                        });

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1 to 3 match the context menu groups and map to the three
            // RingtoneManager types; any other code does nothing, but the pending state is still
            // cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsMedia(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsMedia(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsMedia(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingMediaType = -1;
        }
    }
    /**
     * Starts the manager's LOAD action on this screen's JSON file; maxAgeMillis is passed through
     * as the age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent processIntent = new Intent("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.action.LOAD", null, this, Radio106856_PlaylistManager.class);
        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106856_playlist.json");
        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(processIntent);
    }


    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state name and
     * the current track index in this activity's private preferences; refreshPlaylistView reads
     * listIndex back to restore the scroll.
     */
    private void savePlaylistPosition() {
        if (null != trackLayoutManager) {
            int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", position);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the player's state. It returns true when any record changed, and only then does
     * onPostExecute redraw the list. Each loop checks isCancelled so onStop's cancel stops it
     * between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio106856 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (null != activity.playlist && null != activity.audioCacheService) {
                // Network state is sampled once per run and applied to every item.
                boolean connected = NetworkUtils.isConnected();
                boolean onWiFi = NetworkUtils.isUnmetered();

                if (null != activity.audioService) {
                    // When the service is on another playlist, AudioItem.empty() stands in as
                    // current, so no item here matches it.
                    boolean ourPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem current = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (null != item) {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(current);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // An item flagged as downloaded counts as present only when the
                                // device is connected, a file name is recorded and that path
                                // exists; otherwise its downloaded flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean exists = connected && null != activity.audioCacheService
                                            && null != cacheItem.fileName && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = connected && null != activity.audioCacheService
                                            && null != cacheItem.fileName && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // Queued downloads start only on an unmetered network, and only
                                // for cacheable items that are not live streams.
                                CacheItem.CacheState status = cacheItem.state;
                                if (onWiFi && status == CacheItem.CacheState.QUEUED) {
                                    // If we're on WiFi and there are downloads in the queue,
                                    // start downloading.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        String playUrl = item.uri;
                                        activity.audioCacheService.download(playUrl);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Items marked as playing or streaming that aren't the current
                                    // track are marked as stopped.
                                    if (!ourPlaylist || !currentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Now update the current track's status
                            if (ourPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }

                } else {

                    // With no player service only the downloaded flags are reconciled; no playback
                    // statuses are touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (null != item) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = connected && null != activity.audioCacheService
                                            && null != cacheItem.fileName && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = connected && null != activity.audioCacheService
                                            && null != cacheItem.fileName && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }

            } else if (null != activity.playlist) {
                // We have a playlist but no cache service.

                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it and decide whether to redraw.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run never redraws; otherwise a change redraws the whole list.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && null != activity.trackList) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Track-info dialog state; onSaveInstanceState stores all of it and onCreate restores it, so
     * the dialog content survives recreation.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while info for this item is being fetched; saved across recreation so the fetch is
     * shown as in progress.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask infoLoadTask;
    /**
     * URI compared by isNewUrl; volatile so every read sees the latest write from any thread.
     */
    volatile String lastFailedUrl;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read for its scroll offset in
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Both buttons share one click listener, told apart by its which argument; back or an outside
     * touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    /**
     * Null or empty messages are ignored; one toast is created lazily and reused, so a new message
     * replaces the text of the one on screen instead of queueing another.
     */
    private void showMessage(String message) {
        if (null != message && message.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else.
     */
    private String getMediaTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony. Used to hide or refuse the ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return null == telephonyService || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists it only sets
     * refreshPending, which onCreateOptionsMenu picks up.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    /**
     * Clears refreshPending even when there is no menu item, so a later menu build does not start
     * a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. It shows the position (0:00 when
     * none), schedules progressUpdater one second out while playing, and sets the play/pause
     * buttons.
     */
    private void updateNowPlayingUi() {
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only when the cached view is null; playTrack and onStop
                // clear that cache, so the next update refreshes the title.
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int duration = audioService.getPosition();
                if (duration != -1) {
                    setCurrentTime(TimeFormatter.format(duration));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (null != currentTimeView) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Finds the time view lazily, since the controls are inflated from a stub and the cache is
     * cleared in onStop.
     */
    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A tintColor of -1 asks for the toolbar theme's text colour; if that theme attribute is
     * missing, primaryColor keeps its previous value. The accent is the theme's tint for that
     * colour, falling back to the primary. Play, pause and stop icons and the title and time texts
     * are painted with primaryColor.
     */
    private void applyToolbarColor(int tintColor) {
        if (tintColor == -1) {
            int themeToolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeToolbar != 0) {
                Context color = ThemeUtils.getThemedContext(this, themeToolbar);
                tintColor = ThemeUtils.getTextColor(color);
                primaryColor = tintColor;
            }
        } else {
            primaryColor = tintColor;
        }
        accentColor = primaryColor;
        int accentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentResId != 0) {
            Context c = ThemeUtils.getThemedContext(this, accentResId);
            accentColor = ThemeUtils.getTintColor(c, primaryColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (null != v) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (null != v) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(primaryColor);
        }

        v = (ImageView)findViewById(R.id.stop);
        if (null != v) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for null or for the URI that last failed, which makes the info dialog skip another
     * network fetch for a stream that already failed.
     */
    private boolean isNewUrl(String url) {
        return null != url && !url.equals(lastFailedUrl);
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * logical list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService && null != playlist
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Can be called from a load callback on any thread: it clears the loading state at once, then
     * on the main thread swaps the progress dialog for the info dialog. Example: item title
     * "Station" and stream song "Tune" give "Station", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo ssInfo) {
        infoLoadTask = null;
        pendingTrackInfoItem = null;

        if (null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // ShoutcastInfo.empty() is compared by reference, as the marker for no stream
                    // metadata.
                    if (null != ssInfo && ssInfo != ShoutcastInfo.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = (ssInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + ssInfo.getSongTitle() : item.title);
                        // The status line reads online for any non-zero status, then listener
                        // counts, peak, maximum and bitrate, each on its own line.
                        shoutcastInfo = getString(ssInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, ssInfo.currentListeners, ssInfo.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, ssInfo.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, ssInfo.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, ssInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared so values from an earlier track never
                    // show; the scroll restarts at the top.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }
    /**
     * The pause button shows only when playing and the service's list is this one; in every other
     * case the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * A named preferences file for the shuffle and repeat choices, separate from the per-activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", MODE_PRIVATE);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist; otherwise
     * it is dispatched by action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);

                // The extra must hold the name of a PlaybackState constant; valueOf throws for
                // null or any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Playing restarts the progress loop through updateNowPlayingUi and ends any
                    // pause blinking.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer && null != currentTimeView) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the seek bar and time to zero, shows the play button and
                    // stops blinking.
                    case Stopped:
                        // Reset the SeekBar position
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (null != blinkTimer && null != currentTimeView) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Any title other than the no_track text is blanked once playback stops.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the new track's title and the pause button at once and
                    // resets the position to zero.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer && null != currentTimeView) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from the broadcast moves the seek bar when there is one, and the
                // time text in either case.
                if (null != seekBar) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the current title is already no_track.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                if (null != nowPlaying && nowPlaying.length() != 0) {
                    if (null != audioService && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)) {
                // Service has switched to a different track
            } else if ("net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {

                // A null error message leaves the title as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, because it is saved to the bundle and
     * compared against no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Moves the playlist cursor first, then looks up the row through the adapter. Only when both
     * the item and the service exist does it push the playlist to the service and start playback
     * at that index. Without a binding it binds, and onServiceConnected syncs the screen;
     * otherwise the screen updates at once.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null != adapter ? (AudioItem)adapter.getItem(index) : null;

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next updateNowPlayingUi fetch the new
            // track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist, and scrolls to
     * the saved row. It then carries out a pending auto-play under the same rule as the connection
     * callback: service stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (null == trackList) {
            return;
        }

        if (null == trackList.getAdapter()) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106856));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (null != preferences) {
            int position = preferences.getInt("listIndex", 0);
            if (null != trackLayoutManager) {
                trackLayoutManager.scrollToPosition(position);
            }
        }

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ourPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play it returns before clearing autoPlayFirst.
                if (!autoPlayFirst) {
                    return;
                }
                boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ourPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Makes the service use the newly loaded playlist, keeping its current track
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field before calling, so playlist here is newPlaylist itself.
        // Example: the service's list is the same logical list but its index is -1, and the
        // service's current item sits at position 4 of the new list, so the new list's current
        // index becomes 4.
        if (null != audioService && null != newPlaylist) {
            Playlist playing = audioService.getPlaylist();
            if (null != playing) {
                Playlist.prepare();
                if (!playing.equals(playlist)) {
                    // A service playing an unrelated list is left alone: nothing is copied and its
                    // playlist is not replaced.
                    if (!playing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playing.getCurrentIndex();
                    // The old index is kept only while it still points at the service's current
                    // item; otherwise the item is searched by identity, then by URI.
                    if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (null != current) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state
                // the old one did.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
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
     * Receives the playlist manager's results and replaces this screen's playlist with the one the
     * manager holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or its list matches the old one.
                boolean isOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF. Shuffle is read from the old playlist, because
                // getPlaybackMode runs before the replacement.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffle = getPlaybackMode();

                // The manager hands the result over through a static slot; a null result leaves
                // the current playlist in place.
                final Playlist saved = Radio106856_PlaylistManager.getCurrentPlaylist();
                if (null != saved) {
                    playlist = saved;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is written back through the manager's SAVE action.
                    savePlaylist();

                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    if (null != audioService && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Time should blink if paused
                            if (null != blinkTimer) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handoff as a load, without a save here, since the expand request already
                // asked the manager to save afterwards.
                boolean isOurPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffle = getPlaybackMode();

                final Playlist expanded = Radio106856_PlaylistManager.getCurrentPlaylist();
                if (null != expanded) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped whether or not a playlist arrived, since the expansion is over either
                // way.
                stopRefreshAnimation();

            } else if ("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // The status extra must name a PlaylistStatus constant; only an expansion
                    // error stops the spinner.
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(status);

                    switch (playlistState) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * The shuffle mode of this screen's playlist, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        // savedMode starts as null, so the fallback chain below runs on every call.
        Playlist.ShuffleMode savedMode = null;

        if (null == savedMode) {
            if (null != playlist) {
                savedMode = playlist.shuffleMode;
            } else if (null != audioService) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Hands the playlist to the manager through its static setter before starting SAVE, so the
     * service saves this instance; the PLAYLIST_SAVED answer is ignored.
     */
    private void savePlaylist() {
        Intent processIntent = new Intent("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.action.SAVE", null, this, Radio106856_PlaylistManager.class);
        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106856_playlist.json");

        Radio106856_PlaylistManager.setCurrentPlaylist(playlist);
        startService(processIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's folder, modes and the class
     * name as id. It then asks the service to fill it from the four resource arrays, save it to
     * the JSON file, and broadcast PLAYLIST_EXPANDED, and it starts the refresh spinner.
     */
    private void expandPlaylist() {

        Intent processIntent = new Intent("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106856_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio106856/radio_playlist_480537_260045_106856";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio106856_PlaylistManager.setCurrentPlaylist(builder.build());

        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106856_track_files);
        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106856_track_titles);
        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106856_track_descriptions);
        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106856_track_types);

        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106856_playlist.json");
        processIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(processIntent);

        startRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position, as set by onCreateTrackContextMenu, and the
        // group id selects the action.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings access first; without it the prompt flow runs and
            // onActivityResult resumes it.
            case 1:
                // Set ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAsMediaWithPermission(1, position);
                    } else {
                        requestWriteSettingsWithPrompt(1, position);
                    }
                }

                break;

            case 2:
                // Set notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAsMediaWithPermission(2, position);
                    } else {
                        requestWriteSettingsWithPrompt(2, position);
                    }
                }

                break;

            case 3:
                // Set alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAsMediaWithPermission(3, position);
                    } else {
                        requestWriteSettingsWithPrompt(3, position);
                    }
                }

                break;

            // Shares the text description of the long-pressed row, or shows a toast when the row
            // or playlist is missing.
            case 4:
                // Share
                if (canShare) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem item2 = playlist.getItem(position);
                        if (null != item2) {
                            String nowPlaying = describeNowPlaying(item2);
                            if (nowPlaying.length() == 0) {
                                // Fall back to telling what we're listening to
                                nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Download and play: the play intent carries the index, player type, playlist id,
            // manager prefix, title and a PendingIntent that reloads the playlist file. It is
            // wrapped in a PendingIntent and handed to the cache service, directly when bound or
            // through a DOWNLOAD intent, so playback can start after the download.
            case 11:
                // Download and play
                if (null != playlist) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2 && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so the platform does not fold it into an earlier one with an equal
                        // intent.
                        int requestCode = RequestCodes.next();
                        Playlist forPlaylist = playlist;

                        String name = item2.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                        if (forPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", forPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio106856_PlaylistManager.getActionPrefix());
                        if (null != name && !name.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", name);
                        }

                        Intent loadIntent = Radio106856_PlaylistManager.createLoadIntent(this, "Radio106856_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != pendingPlayIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(item2.uri, false, true, pendingPlayIntent);

                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item2.uri);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", pendingPlayIntent);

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

                break;

            // Download only, for cacheable items that are not live streams, through the bound
            // service or a DOWNLOAD intent.
            case 12:
                // Download
                if (null != playlist) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2 && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item2.uri);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if (null != playlist && null != audioCacheService) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }

                break;

            case 14:
            case 15:
                // Play
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            case 16:
                // Pause
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the current track the service rewinds and its cache progress is zeroed; for any
            // other track only the cache progress is zeroed. The list redraws on success.
            case 18: {
                // Reset playback position
                if (null != audioService && null != playlist) {

                    // Always set track to beginning, if it's in the list
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = isOurPlaylist && playlist.isCurrentIndex(position);
                    boolean success = false;
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        audioService.resetPosition();

                        if (null != audioCacheService) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        success = true;

                    } else if (null != audioCacheService) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                        if (null != trackAdapter) {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19: {
                // Delete from cache
                if (null != playlist) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteDownload(item2.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }

            } break;

            // Remembers the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                // Track info
                if (null != playlist) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2) {
                        item2.type.isLiveStream();
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    /**
     * Stores the pending action, then on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettingsWithPrompt(int code, final int type) {
        pendingRequestCode = code;
        pendingMediaType = type;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingMediaType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingMediaType = -1;
                    }
                });
    }
    /**
     * Refuses, with a toast, when external storage is not mounted, there is no playlist or valid
     * item, the item is a live stream, or a ringtone is asked for on a device without telephony.
     * Otherwise it starts SetRingtoneService with the item, folder and RingtoneManager type.
     */
    private void setTrackAsMedia(int trackIndex, int type) {

        boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasSDCard) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtone.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtone.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtone);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object, and persists it under PLAYLIST_MODE; a non-empty message is also toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist active = audioService != null ? audioService.getPlaylist() : null;
        if (null != active) {
            active.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != showMessage && showMessage.length() > 0) {
            showMessage(showMessage);
        }
    }

    /**
     * Same pattern as shuffle, but the service gets the mode through its own setter and it is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != showMessage && showMessage.length() > 0) {
            showMessage(showMessage);
        }
    }

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int initialRotation = -1;

    /**
     * Track index to auto-play once the service connects; -1 means none.
     */
    private int autoPlayTrack = -1;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set false in onCreate; when true, the first track plays once the service and the playlist
     * are both ready.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the resource arrays allow expansion; decides the load, save and reload paths in
     * onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The share action is pinned with its icon or removed. The refresh action is kept only when
     * needsRefresh is set, and a spinner requested earlier is started as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle selections leave handled false, so after changing the mode the item is also
        // passed to the superclass.
        int itemId = item.getItemId();

        boolean handled = false;
        switch (itemId) {
            case R.id.refresh:
                // Refresh saves the scroll row before expanding, so the rebuilt list can scroll
                // back to it.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // The share text comes from the service's now-playing text plus the URI for remote
                // items, else from this playlist's current item, else the app name.
                if (null != audioService && audioService.hasCurrentTrack()) {
                    String song = audioService.getNowPlayingText();
                    if (null != song && song.length() > 0 &&
                            !song.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, song);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2 && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += item2.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // Fall back to telling what we're listening to
                    nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat selections take effect only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        if (!handled) {
            boolean parentHandled = super.onOptionsItemSelected(item);
            if (parentHandled) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onTrackSelected(final int position) {
        // Negative positions, which the adapter may report for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
         return getString(R.string.Radio106856_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group is the action code handled in
        // onContextItemSelected; nothing is added for an invalid position.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsMedia.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The keys here must match those read back in onCreate. The info dialog's current scroll
     * offset is read from its view, so a reopened dialog can scroll back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingTrackInfoItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 is ignored; the text colour is always passed on, where -1 means the
        // theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != llayout) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access is now granted,
        // the pending action continues to the storage-permission step; otherwise it is dropped.
        // Every result also reaches the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingMediaType != -1) {
                    setAsMediaWithPermission(pendingRequestCode, pendingMediaType);
                }
            } else {
                pendingRequestCode = -1;
                pendingMediaType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {

            // Play pushes this playlist to the service and starts it at the current index, or 0
            // without a playlist.
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio106856.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            // While this list plays, previous and next go through the service. Otherwise only the
            // playlist's cursor moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The toggle is based on getPlaybackMode.
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            // Anything other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap advances from this list's current repeat mode, or from OFF without a list.
            Playlist.RepeatMode repeat = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeat) {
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
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores dialog and refresh state, reads the auto-play
        // request, and then either loads or builds the playlist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106856_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (null == controlsView) {
                // Hide the stub if inflating the controls failed
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppStrings.getAppNameRes(this);
        }
        boolean isInfoShowing = false;
        // Restores everything onSaveInstanceState stored; a saved pending info item counts as an
        // info dialog still being shown.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isInfoShowing = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (null != intent) {
            // A launch intent may ask for a track to auto-play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file. The age
        // limit is 86,400,000 ms (24 × 60 × 60 × 1000), or 0 when an info dialog was showing or
        // loading. A non-expandable playlist is built directly from the resource arrays and shown
        // at once.
        if (!Radio106856_PlaylistManager.isLoading(this)) {
            // Try to see if it's expandable, from our assets only.

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio106856_track_types,
                    R.array.Radio106856_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !isInfoShowing ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio106856/radio_playlist_480537_260045_106856";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio106856_track_files,
                        R.array.Radio106856_track_titles,
                        R.array.Radio106856_track_descriptions, R.array.Radio106856_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh launch recomputes expandability, and the
            // spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                // Try to see if it's expandable, from our assets only.

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio106856_track_types, R.array.Radio106856_track_files);

                needsRefresh = playlistExpandable;
            }

            if (Radio106856_PlaylistManager.isExpanding(this)) {
                // We can expand and we're still expanding. Show progress bar.
                startRefreshAnimation();
            }
        }

        // Volume buttons adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad slot is filled here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the toolbar theme's colours until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColor(-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        // The info fetch is cancelled so its callback cannot reach this screen after it is gone.
        if (null != infoLoadTask) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Binds the player service unless it is already bound or binding, binds the cache service,
        // and registers the three local receivers. The null checks keep a receiver from being
        // registered twice. The final UI update does nothing until the service is connected.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Saves the last playlist received, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio106856_PlaylistManager.isSaving(this)) {
                // Save the last playlist we got back
                savePlaylist();
            }
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both player flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking stops and the time is left visible. The cached title view and seek bar are
        // dropped, so the next start finds them again.
        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        // The scroll row is saved on every pause.
        super.onPause();

        savePlaylistPosition();
        retainingConfig = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expandable list is refreshed according to the
        // manager's last status: EXPANDED expands again, SAVED reloads the file with a 24-hour age
        // limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus state = Radio106856_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setAsMediaWithPermission; pendingMediaType holds the track
        // position. Empty result arrays mean the request was cancelled. The pending state is
        // cleared for every code, including those passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setTrackAsMedia(pendingMediaType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsMedia(pendingMediaType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsMedia(pendingMediaType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingMediaType = -1;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO: {

                // Fills each section of the info dialog, hiding its heading, divider line and text
                // together when the value is null or empty; a missing title shows
                // track_has_no_title.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        String title = null != trackInfoTitle && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    //
                    // ARTIST
                    //

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // ALBUM
                    //

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // YEAR
                    //

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // SHOUTCAST
                    //

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // DESCRIPTION
                    //

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll is restored after the description text has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Runs each time the progress dialog is shown, which starts the fetch. Live
                // streams fetch stream metadata unless their URI last failed, in which case the
                // info dialog shows with empty metadata. Assets are read from their file
                // descriptor, and other tracks by URI.
                final AudioItem item = pendingTrackInfoItem;
                if (null != item) {
                    if (item.type.isLiveStream()) {

                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoCallback infoCallback = new ShoutcastInfoCallback(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(infoCallback);
                            infoLoadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {

                        pendingTrackInfoItem = item;
                        StandardInfoCallback infoCallback = new StandardInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            infoLoadTask = task;
                            try {
                                String file = item.uri;
                                // The asset path is the folder plus "/" plus the URI. Example:
                                // folder "F" and URI "a.mp3" give "F/a.mp3"; an empty folder
                                // leaves the URI alone.
                                String trackPath = playlist != null ? playlist.folder : "Radio106856/radio_playlist_480537_260045_106856";
                                if (null != trackPath && !"".equals(trackPath)) {
                                    file = trackPath + "/" + file;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});

                            } catch (IOException ex) {
                                // If the asset cannot be opened, the loading state is cleared and
                                // the failure is reported on the main thread.
                                ex.printStackTrace();

                                infoLoadTask = null;
                                pendingTrackInfoItem = null;

                                if (null != uiHandler) {
                                    uiHandler.post(new AssetFailureRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(infoCallback);
                            infoLoadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (null != uiHandler) {
                        // Without a pending item, for example after a cancel, a no-track message
                        // is posted.
                        uiHandler.post(new NoTrackRunnable(this));
                    }
                }

            } break;
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated once per dialog creation and kept in trackInfoView for
                // onPrepareDialog to fill; OK or cancel clear showingTrackInfo so it is not
                // reopened after recreation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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

            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the progress dialog cancels the fetch, clears the pending item and
                // removes the dialog, so the next show creates a fresh one.
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != infoLoadTask) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return prog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }
}
