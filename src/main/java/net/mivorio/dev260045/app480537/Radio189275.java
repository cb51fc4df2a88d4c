/*
 * Runs a single-playlist audio screen. It builds a fixed playlist from resource arrays, or asks
 * Radio189275_PlaylistManager to load, expand or save one, and shows it in a RecyclerView. Play,
 * pause, stop, skip, shuffle and repeat actions go to a bound AudioService as started-service
 * intents. Playback state comes back as local broadcasts that AudioServiceReceiver mirrors into
 * the controls, while PlaylistManagerReceiver swaps in each playlist the manager delivers through
 * its static hand-off. The fields playlist, audioService and cacheService are read by nearly every
 * method and can each be null until their connection or broadcast arrives. onStart binds both
 * services and registers three receivers, and onStop unbinds and unregisters each of them. Track
 * context menus lead to ringtone setting behind two permission stages, sharing, cache downloads
 * and a track info dialog that background info tasks fill in.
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
 * Serves as its own click listener for the transport buttons and as PlaylistAdapter's track click
 * and context-menu listener, which is why updateTrackList passes `this` three times when it
 * creates the adapter.
 */
public class Radio189275 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppStrings.getAppNameRes, and both share
     * paths pass it to AppStrings.getAppName to build fallback text when no track text is
     * available.
     */
    int appId = -1;

    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, even when the title view was not found. It is saved and
     * restored across recreation. It is also compared with the no_track string to decide whether a
     * Stopped state or a stopped now-playing update blanks the title.
     */
    private String statusText;
    /**
     * Set in audioConnection.onServiceConnected from the binder's reference and cleared in
     * onDestroy; callers null-check it because broadcasts and clicks can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; context menu cases call it directly when present and
     * otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown in the list. It is replaced whenever the manager broadcasts a loaded or
     * expanded list. It is also replaced by the service's own instance on connect when both
     * describe the same playlist, so the activity and the service then edit one object.
     */
    private Playlist playlist;

    private View trackInfoView;
    /**
     * Together with the following String fields, holds what the track info dialog (id 2) shows, so
     * onPrepareDialog can fill the view and onSaveInstanceState can carry the text across
     * recreation; the scroll offset is restored after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. onPrepareDialog
     * reads it to start the fetch, and showTrackInfo clears it. A non-null value restored in
     * onCreate counts as resuming.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares a live stream's URI with this value; on a match the fetch is skipped and
     * the dialog opens with empty ShoutcastInfo. It travels through instance state under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager. It decides
     * whether onStop saves the list and whether onRestart re-syncs with the manager's status.
     */
    private boolean playlistExpandable;

    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    private LoaderTask pendingTask;
    /**
     * When true, the next updateTrackList or service connection starts track 0. onCreate sets it
     * to false, and each path that reads it resets it afterwards.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the platform retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Records a request for the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem has been looked up, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it;
     * onSaveInstanceState reads it to decide whether to capture the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Ringtone type code waiting on a permission prompt (1 ringtone, 2 notification, 3 alarm) and,
     * below, the playlist index it applies to. The value -1 in both means nothing is pending. They
     * are cleared on cancel, denial or completion, so a late result cannot act on an old track.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused for every message after that.
     */
    private Toast toast = null;
    /**
     * Starting colours, overwritten by applyIconTint from the toolbar theme or from a toolbar
     * swatch colour.
     */
    private int iconColor = 0xdfffffff;
    private int tintedColor = 0xdfffffff;
    /**
     * serviceBinding stops a second bindService while one is already in flight. onStop resets both
     * flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Only the two share flags start true, and none of these flags change in this class. The
     * context menu therefore offers track info and share, but no ringtone, notification or alarm
     * entries.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Toggled by each blinker tick so the time label alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, which is the main thread, so the runnables
     * posted by showTrackInfo and onPrepareDialog touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display was available.
     */
    private int initialRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
     * is used once, by updateTrackList or onServiceConnected, which set it back to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds the share text for one item as "title (artist, album, year)", keeping only the parts
     * that are present. For example, title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)". A remote item gets its URI appended after a space, and an item without a
     * title falls back to its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playthis = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, so a bare title stays unadorned.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Local items keep only the text, while remote items add the URI so a recipient
                // can open the stream.
                if (!item.isRemote()) {
                    playthis = text;
                } else {
                    // The text is never empty here because the title was non-empty, so the
                    // separating space is always added.
                    playthis = text.length() > 0 ? text + " " : text;
                    playthis += item.uri;
                }
            } else {
                // With no title, the URI stands alone; if it is also empty, playthis stays empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    playthis = item.uri;
                }
            }
        }
        // Always passes through the listening_to format, even when playthis stayed empty because
        // the item, its title and its URI were all missing.
        return getString(R.string.listening_to, playthis);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * First permission stage for ringtone actions. It records the pending type and index, then
     * offers to open the system write-settings screen. The positive button starts that screen with
     * request code 50, which onActivityResult matches before retrying the storage stage. The
     * negative button, any other button and cancel all clear the pending pair.
     */
    private void handleWriteSettingsAccess(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open directly on this app's
                        // own entry instead of the full list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancel);
    }

    /**
     * Second permission stage. It runs the ringtone action at once when writing external storage
     * is already granted, and otherwise asks for that permission. It first explains why in a
     * dialog when the platform reports that a rationale should be shown. The type code doubles as
     * the permission request code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to
     * ringtone, notification and alarm.
     */
    private void handleStorageAccess(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still equals type at this point, so the
                                // request code matches the direct request in the else branch
                                // below.
                                ActivityCompat.requestPermissions(Radio189275.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancel);
            } else {
                // When no rationale is needed, the system prompt appears directly; the pending
                // pair stays set for onRequestPermissionsResult to use and then clear.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Maps the type code to a RingtoneManager type; any code other than 1, 2 or 3 does
            // nothing, but the pending pair is still cleared afterwards.
            int ringtoneType;
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxExpiredTime as
     * the maximum age in milliseconds, for example 86,400,000 for one day or 0 from a resumed
     * onCreate. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxExpiredTime) {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.action.LOAD", null,
                this, Radio189275_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio189275_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiredTime);
        startService(intent);
    }

    /**
     * Attaches one listener to both buttons, so each caller's listener tells OK from Cancel by the
     * which argument; a cancel by back or an outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel);
        builder.create().show();
    }

    /**
     * Receives fetched track info. It clears the task and item references at once, then posts the
     * dialog work to the main-thread handler. The posted work removes the progress dialog (id 3),
     * builds the title and status text, and opens the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // empty() is compared by reference, so only that shared empty instance skips
                    // the status block; a null info does the same.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title goes after two line separators, leaving a blank
                        // line: item title "R" and song "S" become "R", an empty line, then "S".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine;
                            trackInfoTitle += newLine + info.getSongTitle();
                        }
                        // A non-zero status reads as online; the listener counts and the bitrate
                        // then each take a line of their own, with no separator after the last.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides their rows, and
                    // the scroll offset is reset so the new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track and state.
     */
    private void applyServiceState(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist; when the service has no
        // playlist yet, it simply receives newPlaylist with player type 3.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service already holds the activity's current playlist object, only the
                // playback state is copied across. Otherwise the service list must describe the
                // same playlist as newPlaylist, or the method returns without handing anything
                // over.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefers the service list's current index. If that index is unset or no
                    // longer points at the service's current item, the item is looked up in the
                    // new list, first as an item and then by URI, giving -1 when neither matches.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the list before the hand-off so both
                // report the same state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles results from Radio189275_PlaylistManager, which passes the playlist through its
     * static getLoadedPlaylist instead of inside the intent; a null loaded list leaves the current
     * playlist in place.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service follows the new list only if it
                // has no list yet or already plays this activity's playlist.
                boolean playThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load, while shuffle is read through
                // getShuffleMode from the outgoing playlist so the user's choice carries over to
                // the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio189275_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Service state is applied first so the new list carries the current index and
                    // playback state before the adapter shows it and savePlaylist writes it out.
                    applyServiceState(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A paused service restarts the blinking time label, matching what a Paused
                    // broadcast would do.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so a fresh one is built from the resource
                // arrays by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as a load, but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding; the refresh spinner is
                // stopped even when no list arrived.
                boolean playThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio189275_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServiceState(playlist);
                    updateTrackList();
                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status is an enum name parsed with valueOf, which throws
                // IllegalArgumentException for an unknown name. Only ERROR_EXPANDING needs a
                // reaction, since it alone leaves the refresh spinner running.
                String status = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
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
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service is playing some other playlist, so state from another list never shows on this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, swaps play for pause, stops blinking and
                    // zeroes the progress display before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress and blanks the title unless the title already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position but starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so they follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar is dropped in onStop and may be null, in which case only the time text
            // follows the position.
            if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text shows no_track. Non-empty text is blanked while the service
            // is stopped, unless the title already reads no_track, so a stopped player does not
            // show a stale title.
            if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action passes this test; TRACK_CHANGED is registered but falls
            // through here with no effect.
            if (!"net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reuses one Toast, created lazily with empty text, for every message; null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object, then stores its name under PLAYLIST_MODE with a synchronous commit before showing
     * the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Goes through the service's own setter, then updates the activity's list and stores the name
     * under REPEAT_MODE; menu callers pass null text, so only the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Always returns "radio_event", since "Radio" lower-cased is "radio".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
     * the scroll position that saveListPosition stored under listIndex. It then starts any pending
     * auto-play once the service is bound.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio189275));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Starts the requested track only when the service is stopped, or paused on a
                // different playlist. A service paused on this same list is left alone.
                if (autoPlayIndex >= 0) {
                    boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playThis) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (autoPlayFirst) {
                    boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playThis) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to auto-play, the method ends here; the reset below only
                    // matters after one of the two requests has been handled.
                    return;
                }
                // Reached only with a bound service. Without one, autoPlayFirst stays true and
                // onServiceConnected performs the request instead.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * @param index       position of track to play
     */
    private void playTrack(int index) {
        // Marks the index as current, then fetches the item through the adapter. Nothing is sent
        // when the adapter has no item there or the service is not bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // The service gets this playlist with player type 3 and caching switched off, then is
            // started with the play action and the track index.
            audioService.setCacheEnabled(false);
            Intent pi = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            pi.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
            startService(pi);
            // Dropping the cached title view makes updateNowPlayingUi look it up again and set the
            // new title, because it only writes the title when the view field is null.
            trackTitleView = null;
            if (serviceBound) {
                updateNowPlayingUi();
            } else {
                // When not yet bound, it binds with the same intent; onServiceConnected then
                // refreshes the display.
                serviceBinding = true;
                bindService(pi, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream and, for ringtones only, the device has a phone. Each
     * failure shows a long toast. On success SetRingtoneService does the work, receiving the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int messageId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Binding callback for AudioService. It refreshes the display and restarts blinking for a
     * paused service. It then reconciles the two playlists and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service holds a non-empty list describing the same playlist, the activity
            // adopts the service's instance. If the service list is empty or missing, the service
            // receives the activity's list. A different non-empty list stays untouched on both
            // sides.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }
                // Uses the same rule as updateTrackList: start the requested index only when
                // stopped or paused elsewhere. autoPlayFirst, however, starts track 0
                // unconditionally here.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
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
     * Binding callback for AudioCacheService. It selects the shared cache file first, then merges
     * this screen's own cache file into it, so the merge targets the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio189275_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // pendingTask is dropped together with the binding.
            pendingTask = null;
        }
    };

    /**
     * Named preferences file shared under one name, separate from the activity-private preferences
     * used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back to SEQUENTIAL when neither a playlist nor a bound service exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist, then the service mode is used.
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
     * Each entry's group id encodes the action and its item id carries the track index, which
     * onContextItemSelected reads back. A null item gets a generic header and no info entry, but
     * the other enabled entries are still added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, so devices without telephony never see it.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);

            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id. An id of -1 and any
     * unknown group go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the fetch for gettingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Ringtone, notification and alarm entries all check write-settings access first and
            // only then move on to the storage stage, each guarded by its own menu flag.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStorageAccess(1, index);
                    } else {
                        handleWriteSettingsAccess(1, index);
                    }
                }
                break;
            // Pause, and stop below, act only when the index is the service's current track on
            // this same playlist; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentSong =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentSong) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        Intent pi = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pi);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentSong =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentSong) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        Intent pi = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(pi);
                    }
                }
                break;
            // Resets progress. For the track that is playing, both the player position and the
            // cached progress are reset. For other tracks only the cached progress is reset, which
            // needs the cache service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentSong =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (isCurrentSong) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        changed = true;
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String playthis = buildNowPlayingText(audioItem);
                            // Falls back to the generic listening text with the app name when the
                            // built text is empty.
                            if (playthis.length() == 0) {
                                playthis = getString(R.string.listening_to, AppStrings.getAppName(this, appId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playthis);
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
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStorageAccess(2, index);
                    } else {
                        handleWriteSettingsAccess(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStorageAccess(3, index);
                    } else {
                        handleWriteSettingsAccess(3, index);
                    }
                }
                break;
            // Queues a download without auto-play, directly when the cache service is bound and
            // through a started-service intent otherwise; uncacheable items and live streams are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads the track and plays it afterwards. The play intent is wrapped in a
            // PendingIntent with the track index, player type 3, playlist id, manager prefix and
            // optional title. It also carries a PendingIntent that reloads the playlist JSON. Each
            // PendingIntent gets its own RequestCodes.next() code so they do not match and replace
            // each other.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        final Playlist toplay = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                        if (toplay != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", toplay.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio189275_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio189275_PlaylistManager.createLoadIntent(this,
                                "Radio189275_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (contentIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, contentIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT",
                                        contentIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // When no PendingIntent could be created, a toast reports that the
                            // service could not be started and the selection still counts as
                            // handled.
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when bound or through the cache service's delete
            // action otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling works only while the cache service is bound; there is no intent fallback
            // for this entry.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is refused.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 on, the system write-settings grant is checked; below that, the method always
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Negative indexes are ignored; any other index starts playback through playTrack.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying folder, source, shuffle mode, repeat OFF
     * and the class name as id. It then sends the resource array ids the manager fills the list
     * from. The manager saves afterwards and answers with PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio189275_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio189275/radio_playlist_480537_260045_189275";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode mode = getShuffleMode();
        builder.shuffleMode = mode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The seed goes through the static hand-off before the service is started, so the expand
        // request finds it already in place.
        Radio189275_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio189275_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio189275_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio189275_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio189275_track_types);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio189275_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Without the refresh menu item yet, the request is only remembered so onCreateOptionsMenu can
     * start the spinner later; with it, the spinner starts at once and nothing is deferred.
     */
    private void showRefreshProgress() {
        boolean show = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            show = false;
        }
        startProgressWhenReady = show;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when both exist and the service's list describes the same playlist as this
     * activity's list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Publishes the current playlist through the manager's static hand-off before starting the
     * save service, which writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.action.SAVE", null,
                this, Radio189275_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio189275_playlist.json");
        Radio189275_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text even when the view cannot be found, so onSaveInstanceState can still save
     * it. The view lookup is cached until onStop or playTrack clears it.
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

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Each tick shows the time label if the flag is set and hides it otherwise, then flips the
     * flag, so consecutive ticks alternate. It does nothing until the time view has been looked
     * up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Skips both steps when the time view was never found; otherwise it stops the ticks and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Shows pause only when the caller reports playing and the service plays this activity's list;
     * exactly one of play and pause is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the service position into the controls once a second and reposts itself only while
     * the service is playing, so the loop ends by itself on pause or stop. A position of -1
     * displays "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                        setTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated and the next tick is
                    // posted through the time view instead.
                    int position = audioService.getPosition();
                    String text = null;
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        text = "0:00";
                        setTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache records with files on disk and with the player's state for every track in
     * host's playlist. host must be set before execute. The Boolean result says whether any record
     * changed, and onPostExecute then redraws the list. Each loop also stops early once the task
     * is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio189275 host;
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (host.playlist != null && host.cacheService != null) {
                boolean cacheEnabled = NetworkUtils.isConnected();
                boolean hasConnection = NetworkUtils.isConnected();
                if (host.audioService != null) {
                    boolean isCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty(), so no item counts as current.
                    AudioItem cur = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = host.playlist.getItem(pos);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(cur);
                            if (host.cacheService.isTracked(key)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(key);
                                // A record marked downloaded whose file is missing, or whose file
                                // name is empty, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (cacheEnabled) {
                                        if (host.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(host.cacheService.
                                                    getCachePath(cacheItem.fileName));
                                            isCached = cacheFile.exists();
                                        }
                                    }
                                    if (!isCached) {
                                        host.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (cacheEnabled) {
                                        if (host.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(host.cacheService.getCachePath(cacheItem.fileName));
                                            isCached = cacheFile.exists();
                                        }
                                    }
                                    if (isCached) {
                                        host.cacheService.setItemDownloaded(key, true);
                                    } else {
                                        host.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items restart their download when connected. Items still
                                // marked PLAYING or STREAMING are set to STOPPED unless they are
                                // the current track of the active list.
                                if (hasConnection && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        host.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged when
                            // stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-existence checks run; queue and
                    // play states are left alone.
                    int count = host.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = host.playlist.getItem(pos);
                        if (item != null) {
                            String key = item.uri;
                            if (host.cacheService.isTracked(key)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (cacheEnabled) {
                                        if (host.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(host.cacheService.getCachePath(cacheItem.fileName));
                                            isCached = cacheFile.exists();
                                        }
                                    }
                                    if (!isCached) {
                                        host.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (cacheEnabled) {
                                        if (host.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(host.cacheService.getCachePath(cacheItem.fileName));
                                            isCached = cacheFile.exists();
                                        }
                                    }
                                    if (isCached) {
                                        host.cacheService.setItemDownloaded(key, true);
                                    } else {
                                        host.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService acs = host.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled()) {
                if (b) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a request
     * is pending, the flow moves on to the storage stage; otherwise the pending pair is cleared.
     * Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleStorageAccess(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons only send intents to the bound service and do nothing before it is bound.
     * Previous and next fall back to moving the list's selection when this list is not the one
     * playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands over this playlist, so it always plays this screen's list
                    // at its current index, or at index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it performs the skip; otherwise only the
                // selection moves and rows redraw, with no playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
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
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the current mode on to the next one.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and the list, restores saved state and reads
        // the auto-play extra, in that order. It then either builds the playlist directly or asks
        // the manager for it, and finally applies the icon tint.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio189275_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        View cc = null;
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own view ids, so the later findViewById calls for
            // play, pause and stop find the buttons inside it.
            vs.setInflatedId(View.NO_ID);
            cc = vs.inflate();
            if (cc == null) {
                vs.setVisibility(View.GONE);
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
        boolean isResuming = false;
        if (appId == -1) {
            appId = AppStrings.getAppNameRes(this);
        }
        if (savedInstanceState != null) {
            // Restores the fields written by onSaveInstanceState; the keys must stay identical on
            // both sides, including "LastBad7Html".
            isResuming = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isResuming;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                isResuming = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no particular track; updateTrackList or
            // onServiceConnected uses it once.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file. A
        // non-expandable one is built straight from the four resource arrays and shown at once.
        if (!Radio189275_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio189275_track_types, R.array.Radio189275_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A resumed activity, or one reopening the info dialog, passes 0. Otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day, is passed as the maximum age.
                long maxExpiredTime = isResuming || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxExpiredTime);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio189275/radio_playlist_480537_260045_189275";
                builder = builder.addTracks(this, R.array.Radio189275_track_files,
                        R.array.Radio189275_track_titles,
                        R.array.Radio189275_track_descriptions,
                        R.array.Radio189275_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode mode = getShuffleMode();
                builder.shuffleMode = mode;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        } else {
            // The manager is busy and its result arrives by broadcast. Only a fresh start
            // recomputes the flags, since a restored activity already has them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio189275_track_types, R.array.Radio189275_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expansion in progress shows the spinner, deferred until the menu exists.
            if (Radio189275_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = -1;
        if (display != null) {
            rotation = display.getRotation();
            initialRotation = rotation;
        }
        // -1 asks applyIconTint to derive the colour from the toolbar theme.
        applyIconTint(-1);
    }

    /**
     * -1 means the colour comes from the toolbar theme's text colour; if the theme attribute is
     * absent, the previous iconColor is kept. The same colour tints play, pause, stop and both
     * text labels. tintedColor is computed but not applied here.
     */
    private void applyIconTint(int iconColor) {
        if (iconColor == -1) {
            int themeResId = 0;
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                Radio189275.this.iconColor = iconColor;
            }
        } else {
            Radio189275.this.iconColor = iconColor;
        }
        tintedColor = Radio189275.this.iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), Radio189275.this.iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(Radio189275.this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(Radio189275.this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(Radio189275.this.iconColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(Radio189275.this.iconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(Radio189275.this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio189275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Pins share to the action bar with its icon, or removes it when sharing is off. The refresh
     * item is kept only when the list can be refreshed, and the spinner deferred by
     * showRefreshProgress starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareButtonEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Clearing refreshItem sends later spinner requests back to the deferred path.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // Prefers the service's now-playing text while it has a track, appending the URI for
        // remote items. Without a track it uses the list's current item, and with neither it uses
        // the generic listening text with the app name.
        if (id == R.id.share) {
            String audioText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    audioText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null) {
                    if (item1.isRemote()) {
                        if (audioText.length() > 0) {
                            audioText += " ";
                        }
                        audioText += item1.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                audioText = buildNowPlayingText(item1);
            }
            if (audioText.length() == 0) {
                audioText = getString(R.string.listening_to, AppStrings.getAppName(this, appId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            handled = true;
            // Saves the scroll position before expanding, so updateTrackList can restore it when
            // the new list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; without one the mode is
            // not changed and super sees the item.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state on every pause, so updateTrackList can
        // restore the position later.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under listIndex. With a
     * playlist, its player state name and current index are stored too. The commit is synchronous.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the type codes set in handleStorageAccess. A grant runs the matching
        // ringtone action with the pending index. The pending pair is cleared afterwards whatever
        // the outcome, including codes passed to super.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists, re-syncs with the manager's last recorded status: EXPANDED expands
     * again and SAVED reloads with a one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio189275_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Binds the audio and cache services and registers the three receivers. Each step is
        // guarded by its flag or a null field, so a repeated onStart does not bind or register
        // twice. onStop undoes each step.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START",
                        null, this, AudioService.class);
                // Binding uses the START action with player type 3; audioConnection receives the
                // service once the bind completes.
                intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter listener = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            listener.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            listener.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            listener.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            listener.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            listener.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, listener);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter listener = new IntentFilter(
                    "net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            listener.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            listener.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, listener);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter listener = new IntentFilter(
                    "net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listener.addAction("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listener.addAction("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listener.addAction("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listener.addAction("net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.broadcast.ERROR");
            listener.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, listener);
            }
        }
        // Acts only if the service is already bound from before; otherwise onServiceConnected
        // refreshes the display.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache task, unbinds, unregisters, stops blinking and drops the cached views
        // so the next start looks them up again.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio189275_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the platform is retaining an instance across a configuration change; onPause
        // clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Acts only while the service plays this list. The title is written only when the cached title
     * view is null. The time shows the position, or "0:00" at -1 or with no current track, and a
     * playing service starts the once-a-second progress ticks.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                int millis = audioService.getPosition();
                setTimeText(millis != -1 ? TimeFormatter.format(millis) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so it cannot open dialogs after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // A backColor of -1 leaves the controls' background unchanged, while textColor is always
        // passed on, where -1 means the toolbar theme decides.
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyIconTint(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The info dialog's scroll offset is captured only while that dialog shows; the stored
        // keys must match those read in onCreate.
        super.onSaveInstanceState(state);
        if (gettingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is restored only when a description is shown.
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = gettingTrackItem;
            if (track != null) {
                // Live streams with a URI not seen in lastBadHtml fetch stream info in the
                // background. A matching URI opens the dialog at once with empty info.
                if (track.type.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        gettingTrackItem = track;
                        ShoutcastInfoReceiver receiver = new ShoutcastInfoReceiver(this, track);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = track;
                    AudioInfoReceiver receiver = new AudioInfoReceiver(this, track);
                    // Assets are opened from the playlist folder, or a fixed folder when there is
                    // no playlist. Folder "F" and URI "a.mp3" give "F/a.mp3", and an empty folder
                    // leaves the bare URI. Other tracks fetch stream info from the URI.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String fileName = track.uri;
                            String folderName = playlist != null ? playlist.folder : "Radio189275/radio_playlist_480537_260045_189275";
                            String filePath = fileName;
                            if (folderName != null && !"".equals(folderName)) {
                                filePath = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException fnf) {
                            // An asset that cannot be opened clears the fetch state and removes
                            // the progress dialog through the handler, so no info dialog follows.
                            fnf.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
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
                        StreamInfoTask task = new StreamInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                    }
                }
            } else {
                // With no item to fetch, for example after a restore, the progress dialog is
                // removed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
