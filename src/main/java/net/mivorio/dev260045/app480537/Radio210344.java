/*
 * Shows a fixed set of radio and audio tracks, taken from resource arrays, in a list, and controls
 * their playback through a bound playback service and a bound audio cache service. Playlist
 * loading, expanding from resources and saving are delegated to a playlist manager service. Its
 * results come back as local broadcasts, which replace the activity's playlist and hand it to the
 * playback service. Playback broadcasts and a one-second ticker keep the title, elapsed time and
 * play/pause buttons current, and the time display blinks while paused. Per-track context menu
 * entries open a track info dialog, set a track as a ringtone, notification or alarm sound after
 * permission checks, share it, or manage cached downloads. Services are bound and receivers
 * registered in onStart, and all are released in onStop.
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
 * Acts as the click listener for the inflated transport buttons and as the track click and
 * context-menu listener that PlaylistAdapter calls back for each row.
 */
public class Radio210344 extends MivorioActivity

    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener
{

    /**
     * Used as the folder of every playlist this activity builds, and as the path prefix when a
     * track is opened from the app's assets, for example "<key>/track.mp3".
     */
    protected static final String STORAGE_KEY = "Radio210344/radio_playlist_480537_260045_210344";
    /**
     * The one file name given to the playlist manager for load, save, expand and the deferred
     * reload intent, so all of these operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME =  "Radio210344_playlist.json";
    /**
     * Id of the finished track info dialog; showDialog creates it once through onCreateDialog and
     * fills it in onPrepareDialog each time it is shown.
     */
    private static final int DLG_GET_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog; preparing it is what starts the background lookup
     * of track info in onDialogTrackInfo.
     */
    private static final int DLG_GET_TRACK_INFO2 = 3;

    /**
     * Mirrors the text last put in the title view, even when the view is missing, so that it
     * survives recreation through the saved instance state.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LoaderTask pendingLoader;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshItem;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
     * nothing is pending. The type also serves as the runtime-permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound; kept alongside the type and reset
     * to -1 together with it.
     */
    private int pendingItemIndex = -1;
    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * When true and no explicit track is requested, refreshList and the service connection start
     * track 0 once the service is available.
     */
    private boolean autoPlayPending;
    /**
     * Decided in onCreate from the track type and file arrays; controls whether the playlist is
     * saved in onStop and reloaded in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh action stays in the options menu; it is removed from the menu when this
     * is false.
     */
    private boolean refreshActionReady;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Refreshed from the player preference in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Set only from the connection callbacks and onStop; onStop calls unbindService only while
     * this is true.
     */
    private boolean playerBound = false;
    private boolean cacheBound;

    /**
     * Set when bindService is called and cleared on unbind, so onStart does not bind a second time
     * while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, during a
     * configuration change.
     */
    private boolean configChanging;

    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, whether or not it actually starts playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Records that the refresh spinner should be expanded once the refresh menu item exists, since
     * the menu may be created after the request.
     */
    private boolean progressWhenReady;
    private LocalBroadcastManager broadcastManager;
    /**
     * One reusable Toast, so each new message replaces the previous one instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Vertical scroll of the track info description, saved and restored so a recreated dialog
     * reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated track info layout; onPrepareDialog and onSaveInstanceState look up the
     * dialog's rows through it.
     */
    private View trackInfoView;
    /**
     * The fields below hold the text shown by the track info dialog; all of them are saved in
     * onSaveInstanceState and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; while non-null it is saved, and after recreation it
     * forces a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup for the track info dialog; cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment the info dialog is filled until the user confirms or cancels it;
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL whose Shoutcast lookup last reported status -3 or -1; written from the task
     * listener, hence volatile. Lookups for this URL are skipped.
     */
    volatile String lastBadHtml;
    private TextView timeView;
    private TextView titleView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and receives the value of AppStrings.getAppNameRes in onCreate; it is then
     * passed to AppStrings.getAppName when building the fallback share text.
     */
    int accentColor = -1;
    private int themeColor;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * These flags control which context menu entries are offered and honoured; share is on by
     * default, the three sound types are off.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShare = true;
    /**
     * Toggled on every blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so the runnables posted to it run on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();
    private AudioCacheService cacheService;

    /**
     * Starting colours, replaced by applyToolbarColors once the toolbar theme or swatch is known.
     */
    private int iconColor = -536870913;
    private int textColor = -536870913;

    /**
     * Builds the "listening to" text for a track.
     *
     * @param item Track to describe.
     * @return Formatted string.
     */

    private String describeNowPlaying(AudioItem item) {

        // The result stays empty when the item is null or has neither a title nor a uri, and that
        // empty text is still passed into the listening_to string.
        String result = "";
        String title = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = (artist != null
                        && artist.length() > 0);
                boolean validAlbum = (album != null
                        && album.length() > 0);
                boolean validYear = (year != null
                        && year.length() > 0);
                // Optional details go in parentheses, separated by commas. For example, title
                // "Song", artist "A", no album and year "1999" gives "Song (A, 1999)"; with only
                // an album "B" it gives "Song (B)".
                if (validArtist || validAlbum || validYear) {
                    title += " (";
                    if (validArtist) {
                        title += artist;
                        if (validAlbum) {
                            title += ", " + album;
                        }
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (validAlbum) {
                            title += album;
                            if (validYear) {
                                title += ", " + year;
                            }
                        } else if (validYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                result = title;
                // Remote items also carry their uri, after a single space, so a shared message can
                // be opened directly.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    result = title + item.uri;
                }
            } else {
                // When there is no title, the uri alone is used, if it is non-empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a sound in up to three stages. Write-settings access is checked by the callers. This
     * method checks storage write permission, either explaining first or requesting it directly,
     * and acts at once if it is already granted. The pending type and index are stored first, so
     * the permission callbacks can finish the job later.
     */
    private void requestWriteSettingsAndSet(final int type, final int trackIndex) {

        pendingRingtoneType = type;
        pendingItemIndex = trackIndex;

        int result = ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says the user should see it;
            // otherwise the permission request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1 to 3);
                                // onRequestPermissionsResult maps it back to a RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Radio210344.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining, or any other button, drops the pending request so a
                                // later permission result does nothing.
                                pendingRingtoneType = pendingItemIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(msg, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio210344.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the internal type to the platform constant: 1 ringtone, 2 notification, 3
            // alarm. Other values fall through and set nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting directly, because no permission callback will follow in this
            // branch.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.action.LOAD",
                null, this, Radio210344_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Maximum age of the saved copy in milliseconds; callers pass 86400000 (24 hours) or 0,
        // which onCreate uses to force a fresh load.
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; the
     * cancel listener covers dismissal with back or a touch outside the dialog.
     */
    private void showPermissionDialog(String msg,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Fills the track info fields from the item and any Shoutcast data, then swaps the progress
     * dialog for the info dialog. The in-flight item and task are cleared first, so a later save
     * does not record a lookup that has already finished.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {

        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            // The dialog work is posted to the activity's handler so it always runs on that
            // handler's thread, whatever thread the lookup result was delivered on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GET_TRACK_INFO2);
                    String separator = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Null and the object returned by ShoutcastInfo.empty() both count as no
                    // stream data, so only the item's title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // When the stream reports a current song, it follows the station title
                        // after a blank line: "Station" + two separators + "Song".
                        trackInfoTitle = (info.getSongTitle().length() > 0)?
                                item.title + separator + separator + info.getSongTitle()
                                : item.title;
                        // Builds five lines: online or offline (online when status is non-zero),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast =
                                getString((info.status != 0)? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + separator
                                        + getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners)
                                        + separator
                                        + getString(R.string.metadata_peak_listeners,
                                                info.peakListeners)
                                        + separator
                                        + getString(R.string.metadata_max_listeners,
                                                info.maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog always opens scrolled to the top; only a restored dialog
                    // reuses the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_GET_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty messages; the single Toast is created on first use and reused
     * afterwards.
     */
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
     * Finds the time view lazily and caches it, and does nothing if the layout has no such view.
     */
    private void setTimeText(String text) {

        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Passing -1 means the colour should be derived from the toolbar theme; if that theme
     * attribute is missing, iconColor keeps its previous value. textColor is then derived from
     * iconColor through getTintColor when the theme exists.
     */
    private void applyToolbarColors(int controlColor) {

        int field;

        if (controlColor == -1) {

            field = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (field != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, field));
                iconColor = controlColor;
            }
        } else {
            iconColor = controlColor;
        }

        textColor = iconColor;

        field = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (field != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, field), iconColor);
        }

        // SRC_IN keeps each icon's shape but paints it entirely in iconColor.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(iconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates the request step by step: external storage mounted, playlist present, valid index,
     * not a live stream, and phone hardware for the ringtone type. Only then is SetRingtoneService
     * started with the item, its folder and the type. Each failure shows a long toast.
     */
    private void setRingtoneFromItem(int trackIndex,
                                        int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Live streams are refused, with a message naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio210344.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio210344.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio210344.this,
                                SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio210344.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio210344.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio210344.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored later.
     */
    private void setTitleText(String text) {

        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to the index, then asks the playback service to play that track.
     * Without a connected service, only the cursor moves. The item is read from the adapter, so an
     * index the adapter cannot resolve starts nothing.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)?
                (AudioItem) adapter.getItem(index)
                : null;
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                // Player type 3 is the same value that this activity sends everywhere in the
                // PLAYER_TYPE extra.
                audioService.playerType = 3;
                audioService.setCacheEnabled(false);

                // Uses the service's own play action and class, so the intent targets whatever
                // service instance is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes refreshPlaybackUi re-read the now-playing text,
                // since it sets the title only while titleView is null.
                titleView = null;

                // If not yet bound, the same intent is used to bind, and the connection callback
                // refreshes the UI; otherwise the UI is refreshed right away.
                if (!playerBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. The only callers pass one of the three supported types.
     */
    private String ringtoneTypeName(int type) {

        int typeName = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist is handed to the manager's static holder before the SAVE intent is sent, so the
     * service finds it when it handles the request.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.action.SAVE", null,
                this, Radio210344_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio210344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. An empty
     * playlist with the same folder, id and modes is staged first; the manager fills it and saves
     * it afterwards. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void reloadPlaylist() {

        Intent intent = new Intent(
                "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio210344_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.folder = STORAGE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the id, the same as for the playlist built directly in
        // onCreate.
        builder.id = getClass().getName();

        Playlist playlist = builder.build();
        Radio210344_PlaylistManager.setCurrentPlaylist(playlist);

        // The four arrays are read in parallel by index: file, title, description and type for
        // each track.
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio210344_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio210344_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio210344_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio210344_track_types);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches an adapter on the first call and afterwards only swaps in the current playlist. It
     * restores the scroll position saved by savePlaybackState. Once the service is bound it may
     * start automatic playback.
     */
    private void refreshList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio210344);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // "listIndex" lives in the activity-private preferences written by savePlaybackState;
            // it defaults to row 0.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // A requested track starts only when the service is stopped, or is paused on a
                    // different playlist, so a paused track of this playlist is not replaced. For
                    // example, "AutoPlayTrack"=2 with the service stopped plays track 2. The
                    // request is dropped either way.
                    if (autoPlayTrack >= 0) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !same)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else if (autoPlayPending) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !same)) {
                            playTrack(0);
                        }
                    } else {
                        // With nothing to auto-play, the method returns here, leaving
                        // autoPlayPending untouched.
                        return;
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Get the local preference file for this activity
     */
    private SharedPreferences getPrefs() {

        // A named preferences file that any activity using the same name can read, unlike
        // getPreferences, which is private to this activity; the shuffle and repeat modes are
        // written here.
        return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the playlist shuffle mode.
     *
     * @return Current or default shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        // The mode comes from the shown playlist first, then from the service, and is SEQUENTIAL
        // when neither exists.
        Playlist.ShuffleMode mode = null; // default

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
     * Stores the first fully visible row, or row 0 when none is fully visible (-1), plus the
     * player state name and current index. Nothing is stored until the layout manager exists, and
     * commit writes synchronously.
     */
    private void savePlaybackState() {

        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor pe = prefs.edit();
                if (pe != null) {
                    pe.putInt("listIndex", index);
                    if (playlist != null) {
                        pe.putString("playerState", playlist.playerState.name());
                        pe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    pe.commit();
                }
            }
        }
    }
    /**
     * Check that the specified playlist is showing on-screen and is
     * also the playlist currently being played by the playback service.
     *
     * @return True if the specified playlist is the same playlist,
     *      otherwise false.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Check whether we may modify system settings.
     * If running on an Android 6+ device, we need
     * the WRITE_SETTINGS permission.
     *
     * @return True if we can write system settings.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Assumes phone hardware when no TelephonyManager is available; otherwise checks that the
     * phone type is not NONE.
     */
    private boolean hasTelephony() {

        boolean result = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Expands the refresh item's action view now if the menu item exists; otherwise the request is
     * remembered and onCreateOptionsMenu honours it.
     */
    private void showRefreshAction() {

        boolean startProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        progressWhenReady = startProgress;
    }

    /**
     * Collapses the spinner and drops any remembered request, so a later menu rebuild does not
     * show it again.
     */
    private void hideRefreshAction() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the bound service is playing this playlist. The title is written only
     * when titleView is null, and a position of -1 shows "0:00". While playing, the ticker is
     * scheduled on the time view one second later, and the buttons follow the playing state.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1)?
                        TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startBlinker() {

        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Visibility is restored after stopping, because the last tick may have left the time view
     * invisible.
     */
    private void stopBlinker() {

        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the playback service, carrying over
     * the current track and playback state where the service already plays it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Skipped entirely when either the service or the new playlist is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's own playlist object, the index
                // lookup is skipped; a playlist unrelated to the new one is left on the service
                // untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri; for example, a playing item now at position 6 moves the new cursor
                    // to 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is -1 or out of range leaves the new playlist's cursor where
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Runs even when the service had no playlist, so the new list becomes the service's
            // list in that case as well.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts the lookup chosen by track kind. Live streams get Shoutcast stats unless the URL is
     * the last one that failed. Asset tracks are read through an asset file descriptor, and other
     * tracks are read from their uri. Each path ends in showTrackInfo, or in the listener given to
     * the task.
     */
    private void onDialogTrackInfo() {

        AudioItem item;

        item = trackInfoItem;
        if (item != null) {
            // A final copy is needed so the anonymous listeners and runnables can capture the
            // item.
            final AudioItem _item = item;
            if (item.type.isLiveStream()) {
                if (differsFromLastBad(item.uri)) {
                    trackInfoItem = item;
                    ShoutcastInfoTask.DialogListener listener = new ShoutcastInfoTask.DialogListener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo info) {
                            showTrackInfo(_item, info);
                        }

                        // Only -3 and -1 keep the URL as bad, so it is not asked again.
                        @Override
                        public void onStatus(String url, int code) {
                            if (code == -3 || code == -1) {
                                lastBadHtml = url;
                            }
                        }
                    };
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                } else {
                    // A stream that failed before is not asked again; its dialog shows the title
                    // alone.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener(this, _item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        AssetFileDescriptor afd;
                        String uri = item.uri;
                        // Asset paths are relative to the playlist folder: folder "F" and uri
                        // "a.mp3" open "F/a.mp3". STORAGE_KEY is used when there is no playlist.
                        String folder = playlist != null ? playlist.folder : STORAGE_KEY;
                        if (folder != null && ! "".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        afd = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(_item, null);
                                }
                            });
                        }
                    }
                } else {
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
            }
        } else {
            // With no item to look up, only the progress dialog is removed; this is posted so it
            // runs after the current dialog callback returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLG_GET_TRACK_INFO2);
                    }
                });
            }
        }
    }

    /**
     * A null uri never differs, so a live stream without a uri falls back to the plain title
     * dialog.
     */
    private boolean differsFromLastBad(String uri) {

        return (uri != null && ! uri.equals(lastBadHtml));
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service is playing this playlist, so another screen's playback still shows play here.
     */
    private void updatePlayButtons(boolean playing) {

        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist (possibly the same
     * object), then persists it under "PLAYLIST_MODE". A null or empty message, as from the
     * options menu, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {

        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString("PLAYLIST_MODE", mode.name());
                pe.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and on the shown playlist, and persists it under "REPEAT_MODE"
     * in the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString("REPEAT_MODE", mode.name());
                pe.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before any playback
     * starts.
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
     * Each menu item's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the track position; onContextItemSelected decodes both. Nothing is
     * added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, matching the check in
            // setRingtoneFromItem.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio210344_activity_title);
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
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If access is now
     * granted and a request is pending, the flow continues with the storage permission step;
     * otherwise the pending request is dropped. The superclass always sees the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestWriteSettingsAndSet(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the mode indicators. Play hands this playlist to the
     * service first, so pressing play here switches the service to this list.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService
                                .getPlayAction(), null, this,
                                audioService.getClass());
                        // Plays from the playlist's current index, or from 0 when there is no
                        // playlist.
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", (playlist != null)
                                ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this list, it moves the track itself; otherwise
                    // only the local cursor moves and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between sequential and shuffle and announces the new mode in a toast.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist
                    // the current mode counts as OFF, so the first tap selects ONE_TRACK.
                    switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track position. Every recognised
     * group reports the event as handled, even when its preconditions fail. Unknown groups, or an
     * item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (allowRingtone) {
                        // Without write-settings access, the user is first sent to the system
                        // screen; the flow resumes in onActivityResult with request code 50.
                        if (canWriteSettings()) {
                            requestWriteSettingsAndSet(1, index);
                        } else {
                            showWriteSettingsDialog(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestWriteSettingsAndSet(2, index);
                        } else {
                            showWriteSettingsDialog(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestWriteSettingsAndSet(3, index);
                        } else {
                            showWriteSettingsDialog(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text is built by describeNowPlaying, and the app-name
                                // message is used when it comes back empty.
                                String message = describeNowPlaying(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppStrings.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Radio210344.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio210344.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // The progress dialog is shown first; preparing it starts the lookup
                            // for trackInfoItem.
                            showDialog(DLG_GET_TRACK_INFO2);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Only cacheable, non-live items can be downloaded and then played.
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code, so these
                            // PendingIntents, created with flags 0, are not merged with earlier
                            // ones that share the same action and component (PendingIntent
                            // matching ignores extras).
                            int requestCode = RequestCodes.next();
                            PendingIntent requestedIntent = null;
                            Playlist p = playlist;
                            String title = item1.title;
                            Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio210344_PlaylistManager.actionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                            }
                            // A nested PendingIntent that reloads the saved playlist file is
                            // attached, so the playback started after the download can rebuild
                            // this playlist.
                            Intent loadIntent = Radio210344_PlaylistManager
                                    .createLoadIntent(this, PLAYLIST_FILENAME);
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    loadRequestCode, loadIntent, 0);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            requestedIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (requestedIntent != null) {
                                // The bound cache service is called directly when available;
                                // otherwise a DOWNLOAD intent carries the same uri and autoplay
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(item1.uri, false, true, requestedIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI",
                                            item1.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT",
                                            requestedIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // A plain download, with autoplay false when it goes through an
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(item1.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item1.uri);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16: {
                        // Pause and stop act only when the service is playing this playlist and
                        // the index is valid.
                        if (audioService != null && playlist != null) {
                            boolean isCurrentPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isValidIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setCacheEnabled(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        handled = true;
                    }
                    break;
                case 17: {
                        if (audioService != null && playlist != null) {
                            boolean isCurrentPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isValidIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setCacheEnabled(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        handled = true;
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // Progress is reset on the service when it plays this list, and the cached
                        // progress is reset in either case; the list is redrawn only when
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent for the same uri when the service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return (handled)? true : super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then offers to open the system screen where the app can be
     * allowed to modify system settings; the return is handled in onActivityResult with request
     * code 50.
     */
    private void showWriteSettingsDialog(final int type, final int trackIndex) {

        pendingRingtoneType = type;
        pendingItemIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageWriteIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the system screen opens
                        // directly on this app's entry.
                        manageWriteIntent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                        startActivityForResult(manageWriteIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining or cancelling clears the pending request, so onActivityResult
                        // has nothing to resume.
                        pendingRingtoneType = pendingItemIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = pendingItemIndex = -1;
            }
        };
        showPermissionDialog(msg, clickListener, cancelListener);
    }

    /**
     * Builds the controls, list and restored dialog state, then obtains a playlist. An expandable
     * track list is loaded through the manager, whose reply arrives later by broadcast; a fixed
     * list is built from resources on the spot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        boolean mustRestartProgress = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio210344_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root id given in their own
            // layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when only item contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppStrings.getAppNameRes(this);
        }

        if (savedInstanceState != null) {
            boolean showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means an info fetch was interrupted; this later forces a
            // playlist load with a maximum age of 0.
            if (trackInfoItem != null) {
                mustRestartProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionReady =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // Read once per creation; refreshList or the service connection consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is busy, an expandable track list is loaded through the manager, and a
        // fixed list is built right away from resources. A maxAge of 0 forces a fresh load while
        // track info is being restored; otherwise a saved copy up to 24 hours old is accepted.
        if (!Radio210344_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this,
                    R.array.Radio210344_track_types,
                    R.array.Radio210344_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                refreshActionReady = true;
                long maxAge = (showingTrackInfo || mustRestartProgress) ?
                        0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.folder = STORAGE_KEY;
                builder = builder.addTracks(this, R.array.Radio210344_track_files,
                        R.array.Radio210344_track_titles, R.array.Radio210344_track_descriptions,
                        R.array.Radio210344_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are computed only on a fresh start; a recreated
            // activity keeps its restored values. The playlist itself arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Radio210344_track_types,
                        R.array.Radio210344_track_files);
                playlistExpandable = expandable;
                refreshActionReady = expandable;
            }
            if (Radio210344_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for colours derived from the toolbar theme; onToolbarSwatchReady applies them
        // again once a swatch is known.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once. Later shows reuse it until removeDialog discards it, and
     * onPrepareDialog fills it in every time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;

        switch (id) {

            case DLG_GET_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, so onPrepareDialog and onSaveInstanceState
                // can reach its rows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b1 = new android.support.v7.app.AlertDialog.Builder(this);
                b1.setTitle(R.string.track_info_dialog_title);
                b1.setView(trackInfoView);
                b1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                b1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                result = b1.create();
                break;

            case DLG_GET_TRACK_INFO2:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds a new one. With no task running, the cancel changes nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GET_TRACK_INFO2);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Puts share in the action bar with its icon, or removes it. The refresh item is kept only
     * when refreshActionReady is set, and a spinner requested earlier is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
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

        if (refreshActionReady) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container that onCreate fills.
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinding happens in onStop; here only the lookup is cancelled and the references are
     * dropped.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the go-to, repeat, shuffle, stop, refresh and share items. Items left unhandled,
     * including the two shuffle items, are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        boolean handled = false;
        Playlist.RepeatMode playlistMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Support shuffle/repeat
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they are passed to the superclass.
                if (playlist != null) {
                    playlistMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(playlistMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    playlistMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(playlistMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    playlistMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(playlistMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            // Stop/Close
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Reload playlist
            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is rebuilt.
                savePlaybackState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share
            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text, ignoring the no_track placeholder, and
                // adds the uri for remote items. Otherwise the playlist's current item is
                // described, and the app-name message is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String txt = audioService.getNowPlayingText();
                    if (txt != null && txt.length() > 0
                            && ! txt.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, txt);
                    }
                    AudioItem cur = audioService.getCurrentItem();
                    if (cur != null && cur.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += cur.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    message = describeNowPlaying(item1);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppStrings.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the scroll position and player state each time the activity leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For the info dialog, each optional section (heading, divider line and text) is shown only
     * when its text is non-empty and is hidden otherwise. The title falls back to
     * track_has_no_title. For the progress dialog, preparing it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLG_GET_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View view;
                        TextView titleText = null;
                        View artHeading = null;
                        View artLine = null;
                        TextView artText = null;
                        View albumHeading = null;
                        View albumLine = null;
                        TextView albumText = null;
                        View yearHeading = null;
                        View yearLine = null;
                        TextView yearText = null;
                        View shoutHeading = null;
                        View shoutLine = null;
                        TextView shoutText = null;
                        View descriptionHeading = null;
                        View descriptionLine = null;
                        TextView descriptionText = null;
                        view = trackInfoView.findViewById(R.id.title_text);
                        titleText = (TextView) view;

                        if (titleText != null) {
                            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                            titleText.setText(title);
                        }

                        view = trackInfoView
                                .findViewById(R.id.artist_heading);
                        artHeading = view;
                        view = trackInfoView
                                .findViewById(R.id.artist_line);
                        artLine = view;
                        view = trackInfoView
                                .findViewById(R.id.artist_text);
                        artText = (TextView) view;
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artHeading != null) {
                                artHeading.setVisibility(View.VISIBLE);
                            }
                            if (artLine != null) {
                                artLine.setVisibility(View.VISIBLE);
                            }
                            if (artText != null) {
                                artText.setText(trackInfoArtist);
                                artText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artHeading != null) {
                                artHeading.setVisibility(View.GONE);
                            }
                            if (artLine != null) {
                                artLine.setVisibility(View.GONE);
                            }
                            if (artText != null) {
                                artText.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView
                                .findViewById(R.id.album_heading);
                        albumHeading = view;
                        view = trackInfoView.findViewById(R.id.album_line);
                        albumLine = view;
                        view = trackInfoView.findViewById(R.id.album_text);
                        albumText = (TextView) view;
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                        view = trackInfoView.findViewById(R.id.year_heading);
                        yearHeading = view;
                        view = trackInfoView.findViewById(R.id.year_line);
                        yearLine = view;
                        view = trackInfoView.findViewById(R.id.year_text);
                        yearText = (TextView) view;

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                        view = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        shoutHeading = view;
                        view = trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        shoutLine = view;
                        view = trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        shoutText = (TextView) view;

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutHeading != null) {
                                shoutHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutLine != null) {
                                shoutLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutText != null) {
                                shoutText.setText(trackInfoShoutcast);
                                shoutText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutHeading != null) {
                                shoutHeading.setVisibility(View.GONE);
                            }
                            if (shoutLine != null) {
                                shoutLine.setVisibility(View.GONE);
                            }
                            if (shoutText != null) {
                                shoutText.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView
                                .findViewById(R.id.description_heading);
                        descriptionHeading = view;
                        view = trackInfoView
                                .findViewById(R.id.description_line);
                        descriptionLine = view;
                        view = trackInfoView
                                .findViewById(R.id.description_text);
                        descriptionText = (TextView) view;

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier would be clamped to a shorter
                                // height.
                                final ScrollView scroller =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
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
                }
                break;

            case DLG_GET_TRACK_INFO2:
                // Runs on every show of the progress dialog, so each showDialog call starts a
                // fresh lookup.
                onDialogTrackInfo();
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes; the indexed track is set only on
     * a grant. Every result, including ones passed to the superclass, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
              break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRingtoneType = pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status repeats the expansion and a
        // SAVED status reloads any copy up to 24 hours old; other statuses do nothing here.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio210344_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The lookup item is saved only while a lookup is in flight; onCreate uses its presence to
        // force a fresh load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionReady);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers if they are not
     * already registered, and refreshes the UI. That refresh does nothing until a service
     * reference exists and is playing this playlist.
     */
    @Override
    protected void onStart() {

        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(Radio210344.this);

        final Intent intent;

        // bindRequested stops a second bind while the first connection is still pending.
        if (! playerBound) {
            if (bindRequested == false) {
                bindRequested = true;
                intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter actionFilter;

        if (audioServiceReceiver == null) {

            // The receiver listens for state, now-playing text, position, track-change and error
            // broadcasts from the playback service.
            actionFilter = new IntentFilter(
                    "net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            actionFilter.addAction(
                    "net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction(
                    "net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            actionFilter.addAction(
                    "net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            actionFilter.addAction(
                    "net.mivorio.dev260045.app480537.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }
        if (setRingtoneReceiver == null) {

            // Both the success and error outcomes of SetRingtoneService are received.
            actionFilter = new IntentFilter(
                    "net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }
        if (playlistManagerReceiver == null) {

            // All five playlist manager outcomes reach PlaylistManagerReceiver.
            actionFilter = new IntentFilter(
                    "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction(
                    "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction(
                    "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction(
                    "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction(
                    "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, actionFilter);
            }
        }
        // Update the UI
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and stops the
     * blinker. Cached views are cleared, so the next UI refresh finds them again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Radio210344_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Visibility is forced back on, because the blinker may have stopped on an invisible tick.
        if (blinker != null) blinker.stop();
        if (timeView != null) timeView.setVisibility(View.VISIBLE);
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the toolbar colours are applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {

        if (swatchColor != -1) {
            themeColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }
        applyToolbarColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Progress ticker runnable.  Updates the seek bar and the time display
     * once a second while playing.
     */

    private Runnable progressTicker = new Runnable() {
        // Reads the position each second and reschedules itself only while the service is playing,
        // so it stops on its own after pause or stop. A position of -1 shows "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The ticker reposts on whichever view exists, the seek bar first and
                        // otherwise the time view.
                        progressBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    //--------------
    // BROADCAST RECEIVERS
    //--------------

    /**
     * Receiver to get updates from the audio player/control service
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the bound service is playing this playlist, so another
         * screen's playback does not change this one's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unrecognised state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinker();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily here, because onStop clears the cached
                        // reference.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinker();
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinker();
                        break;

                    // Paused shows the play button and starts blinking the time display.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinker();
                        break;
                }
                // The list is redrawn after every state change, so each row can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra reads as 0 and shows "0:00".
                    int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, real
                // text is blanked unless the title already shows the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTitleText(nowPlaying);
            } else if ("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it is.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService outcome broadcasts and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the shown one and are
     * synced to the service; a missing saved copy triggers an expansion from resources; an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean updateService = false;
                if (audioService != null) {
                    Playlist aPlaylist = audioService.getPlaylist();
                    // Decided before the playlist is replaced, so it compares the service's list
                    // with the previous playlist: the service is updated when it had no list or
                    // was playing that one.
                    updateService = (aPlaylist == null || aPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the shuffle mode carries over from the
                // previous playlist; repeat always resets to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio210344_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back straight away; the expanded branch skips
                    // this, because that request already asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this list, the time display resumes blinking
                    // after the reload.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved copy, the list is rebuilt from the resource arrays.
                reloadPlaylist();
            } else if ("net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = false;
                if (audioService != null) {
                    Playlist aPlaylist = audioService.getPlaylist();
                    updateService = (aPlaylist == null || aPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio210344_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only an ERROR_EXPANDING status
                    // changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //------------------------------
    // MEDIA PLAYER-AUDIOSERVICE INTERFACE
    //------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder's reference and refreshes the UI. If the service has
        // no tracks, it is given this playlist; if it already plays the same playlist, its object
        // is adopted so both share cursor and state. Then any requested autoplay runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            playerBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                    } else {
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            playlist = newPlaylist;
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    }
                    // Same rule as refreshList: a requested track starts only when the service is
                    // stopped, or is paused on another list. A pending autoplay starts track 0
                    // unconditionally here.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService still refers to the old object until
            // onDestroy.
            playerBound = false;
        }
    };

    /**
     * Reconciles cache records with files on disk and with playback, in the background. radio must
     * be set before execute, since doInBackground reads its playlist and services. The list is
     * redrawn only if a record changed.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean> {

        Radio210344 radio;

        @Override
        protected final Boolean doInBackground(Void[] params) {

            boolean requestUpdate = false;
            AudioItem currentItem;
            boolean isPlaylistLoaded = false;

            if (radio.playlist != null && radio.cacheService != null) {
                // Files are checked only when NetworkUtils.isConnected() is true; otherwise every
                // entry that claims to be downloaded is marked not downloaded. Queued downloads
                // start only when isUnmetered() is true.
                final boolean hasWifi = NetworkUtils.isConnected();
                final boolean hasNetwork = NetworkUtils.isUnmetered();
                if (radio.audioService != null) {
                    isPlaylistLoaded = radio.playlist.isSamePlaylist(
                            radio.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for the
                    // current track.
                    currentItem = (isPlaylistLoaded)?
                            radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = radio.playlist.size();
                    // Each iteration checks for cancellation, so onStop can end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack =
                                    item.isSameAs(currentItem);
                            if (radio.cacheService.isTracked(uri)) {
                                CacheItem cacheEntry = radio.cacheService.getCacheItem(uri);
                                // An entry flagged as downloaded keeps the flag only if its file
                                // exists. For example, a flagged entry whose file is gone is
                                // unflagged and forces a redraw.
                                if (cacheEntry.downloaded) {
                                    boolean isDownloaded = false;
                                    if (hasWifi) {
                                        if (radio.cacheService != null) {
                                            if (cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                                File file = new File(radio.cacheService.getCachePath(cacheEntry.fileName));
                                                isDownloaded = file.exists();
                                            }
                                        }
                                    }
                                    if (!isDownloaded) {
                                        radio.cacheService.setItemDownloaded(uri, false);
                                        requestUpdate = true;
                                    }
                                } else {
                                    // An unflagged entry in state DOWNLOADED is repaired either
                                    // way: flagged if its file exists, or reset to NONE otherwise.
                                    if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        if (hasWifi) {
                                            if (radio.cacheService != null) {
                                                if (cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                                    File file = new File(radio.cacheService.getCachePath(cacheEntry.fileName));
                                                    isDownloaded = file.exists();
                                                }
                                            }
                                        }
                                        if (isDownloaded) {
                                            radio.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        requestUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheEntry.state;
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark stays only on the track the
                                    // service is actually playing from this list; any other is set
                                    // to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        boolean stopped = false;
                                        if (isPlaylistLoaded &&
                                                isCurrentTrack) {
                                            // Running--don't change state
                                        } else {
                                            radio.cacheService.setItemStatus(
                                                    uri, CacheItem.CacheState.STOPPED);
                                            stopped = true;
                                        }
                                        if (stopped) {
                                            requestUpdate = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record is set to STREAMING, PLAYING or PAUSED,
                            // following the service.
                            if (isPlaylistLoaded && isCurrentTrack) {
                                boolean changed = false;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                                if (changed) {
                                    requestUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are left as
                    // they are.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (radio.cacheService.isTracked(uri)) {
                                CacheItem cacheEntry =
                                        radio.cacheService.getCacheItem(uri);
                                if (cacheEntry.downloaded) {
                                    boolean isDownloaded = false;
                                    if (hasWifi) {
                                        if (radio.cacheService != null) {
                                            if (cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                                File file = new File(radio.cacheService.getCachePath(cacheEntry.fileName));
                                                isDownloaded = file.exists();
                                            }
                                        }
                                    }
                                    if (!isDownloaded) {
                                        radio.cacheService.setItemDownloaded(uri, false);
                                        requestUpdate = true;
                                    }
                                } else {
                                    if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        if (hasWifi) {
                                            if (radio.cacheService != null) {
                                                if (cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                                    File file = new File(radio.cacheService.getCachePath(cacheEntry.fileName));
                                                    isDownloaded = file.exists();
                                                }
                                            }
                                        }
                                        if (isDownloaded) {
                                            radio.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        requestUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return (new Boolean(requestUpdate));
        }

        @Override
        protected final void onPostExecute(Boolean requestUpdate) {
            // A cancelled task, or a pass with no changes, does not redraw the list.
            if (!isCancelled() && requestUpdate) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Stores the service from the binder, selects the shared cache file and then merges
            // this activity's own file into it, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio210344_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending loader is dropped along with the binding.
            pendingLoader = null;
        }
    };

    /**
     * Blinks the time display while playback is paused.
     */

    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                // Each tick flips visibility, so the time display is visible on every other tick;
                // stopBlinker forces it visible again.
                @Override
                public void run() {
                    if (timeView != null) {
                        if (blinkVisible) {
                            timeView.setVisibility(View.VISIBLE);
                        } else {
                            timeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

}
