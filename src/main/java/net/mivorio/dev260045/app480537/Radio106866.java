/*
 * Runs a radio-station playlist screen. It builds the Playlist or gets it from
 * Radio106866_PlaylistManager, shows it in a RecyclerView, and drives a bound AudioService with
 * play, pause, stop, previous and next intents while a control bar mirrors the service's state.
 * Playlist load, expand and save requests go out to the manager as service intents, and the
 * results return as local broadcasts to PlaylistManagerReceiver. A bound AudioCacheService holds
 * per-track cache entries, which CacheSyncTask checks against files on disk. onStart binds both
 * services and registers three receivers, and onStop unbinds and unregisters all of them. A
 * per-track context menu opens track-info dialogs, shares tracks, manages cached copies and sets a
 * track as a phone sound once the needed permissions are granted.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio106866 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent named
     * "material" can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet filled; onCreate sets it from AppStrings.getAppNameRes, and the share paths
     * later pass it to AppStrings.getAppName to build fallback text.
     */
    int themeColor = -1;
    /**
     * Vibrant swatch colour from onToolbarSwatchReady, painted behind the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Starts at a fixed default and is overwritten by applyToolbarColors, which then paints the
     * control icons and texts with it.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The pending sound kind (1 ringtone, 2 notification, 3 alarm menu choice) and the track index
     * for a permission request in progress; -1 in either means nothing is pending, and every
     * outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * The list shown in the RecyclerView; it can be replaced by the manager's loaded or expanded
     * list, or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private LoaderTask cacheObserver;
    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;

    private Toast toast = null;
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set when the matching ServiceConnection reports a connection; audioService is cleared in
     * onDestroy, and many handlers test it for null before sending intents.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true while the audio service binding is live; serviceBinding marks a bind
     * request already sent, so onStart and playTrack do not bind twice. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These flags decide whether the matching context-menu entries are added and whether their
     * selections are acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Refresh action item, held so startRefreshProgress and stopRefreshProgress can expand or
     * collapse its action view; null until the menu is built or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheTask;
    /**
     * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found, and the flag survives recreation through saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist comes from manager
     * expansion.
     */
    private boolean needRefreshAction;

    /**
     * Yields "radio_event", since "Radio" lower-cased is "radio".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106866_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Root view inflated into the track-info dialog, kept so onPrepareDialog can fill its sections
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoDialog;
    /**
     * Ids for the managed-dialog calls showDialog, removeDialog and onCreateDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_INFO_DIALOG = 3;
    /**
     * True while the track-info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description area, saved from the live dialog and reapplied
     * after layout when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections; a null or empty value hides that section's
     * heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Track whose info is being fetched behind the progress dialog; saved as a parcelable so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose status request reported code -1 or -3;
     * differsFromLastBadHtml uses it to skip asking that URL again.
     */
    volatile String lastBadHtml;

    /**
     * Builds share text: the title, then a parenthesised list of the artist, album and year that
     * are present, then the URI for remote items, all wrapped in the listening_to string. Title
     * "Song", artist "A", year "1999" and no album gives "Song (A, 1999)". A null item wraps "".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        do {
            if (item == null)
                break;
            // Without a title the URI is used on its own and the details and remote suffix are
            // skipped; when both title and URI are empty the result stays "".
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0)
                    result = item.uri;
                break;
            }
            String desc = item.title;
            boolean haveArtist = item.artist != null && item.artist.length() > 0;
            boolean haveAlbum = item.album != null && item.album.length() > 0;
            boolean haveYear = item.year != null && item.year.length() > 0;
            // The brackets appear only when at least one detail exists, and a comma goes before
            // each detail after the first present one.
            do {
                if (!haveArtist && !haveAlbum && !haveYear)
                    break;
                desc = desc + " (";
                if (haveArtist)
                    desc = desc + item.artist;
                if (haveAlbum)
                    desc = (haveArtist) ? (desc + ", " + item.album) : (desc + item.album);
                if (haveYear)
                    desc = (haveArtist || haveAlbum) ? (desc + ", " + item.year) : (desc + item.year);
                desc += ")";
            } while (false);
            // Remote items carry their URI after a space so the shared text points at the stream.
            if (item.isRemote()) {
                result = desc.length() > 0 ? desc + " " + item.uri : desc + item.uri;
            } else {
                result = desc;
            }
        } while (false);
        return getString(R.string.listening_to, result);
    }

    /**
     * Chooses the control-bar text colour, then derives a tint colour, then colours the play,
     * pause and stop icons and the title and time texts. defaultColor -1 means take the text
     * colour from the toolbar theme; any other value is used as given.
     */
    private void applyToolbarColors(int defaultColor) {
        // When the toolbar theme attribute is missing (resource id 0), textColor keeps its earlier
        // value.
        if (defaultColor == -1) {
            do {
                int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                if (attrResId == 0)
                    break;
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
            } while (false);
        } else {
            textColor = defaultColor;
        }

        // tintColor starts equal to textColor and is replaced by the themed tint only when the
        // theme attribute resolves.
        tintColor = textColor;
        do {
            int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrResId == 0)
                break;
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attrResId), textColor);
        } while (false);

        // Each view is looked up fresh and skipped when absent, because the controls come from a
        // ViewStub that may have been hidden.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(textColor);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(textColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the service's
     * playback state. The activity field must be assigned before execute, since every step reads
     * through it. The result, a Boolean, tells onPostExecute whether rows need a redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio106866 activity;

        @Override
        protected final Object doInBackground(Object[] values) {
            boolean updated = false;
            do {
                if (activity.playlist == null || activity.audioCacheService == null)
                    break;

                // Both flags come from the same connectivity check, and a cached file counts as
                // present only when cacheAvailable is true.
                boolean cacheAvailable = NetworkUtils.isConnected();
                boolean allowDownload = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service holds this same
                    // playlist; otherwise AudioItem.empty() is compared, so no item is treated as
                    // playing.
                    boolean canMatchSong = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceSong = (canMatchSong) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameAs(serviceSong);
                            // A downloaded entry whose file is gone loses its downloaded flag; an
                            // entry in DOWNLOADED state without the flag gets the flag when the
                            // file exists, or falls back to NONE.
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start a download only when a connection exists
                                // and the item is cacheable and not a live stream.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!canMatchSong || !playing) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING when playing
                            // and PAUSED when paused.
                            if (canMatchSong && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                } else {
                                    // Neither playing nor paused: continue skips both the state
                                    // write and the updated flag.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service connected, only the downloaded-flag checks run; no
                    // downloads start and no play states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } while (false);
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and the task was not cancelled
         * meanwhile.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updated = (Boolean)obj;
            do {
                if (isCancelled())
                    break;
                if (updated) {
                    if (activity.recyclerView == null)
                        break;
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } while (false);
        }
    }

    /**
     * Handles PlaylistManager broadcasts. LOADED and EXPANDED install the manager's list with
     * repeat off and the current shuffle mode, merge in the service's position, and rebind the
     * adapter. NOT_LOADED falls back to expanding. ERROR stops the spinner only for
     * ERROR_EXPANDING, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            do {
                if ("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    do {
                        boolean canChangeList = false;
                        // Checked against the old playlist before it is replaced: the new list
                        // goes to the service only if the service holds no list or holds this same
                        // one, so another screen's playback is left alone.
                        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                            canChangeList = true;
                        }
                        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                        // Read before playlist is replaced, so the shuffle mode carries over from
                        // the list shown so far.
                        Playlist.ShuffleMode shuffle = getPlaylistMode();
                        Playlist loaded = Radio106866_PlaylistManager.getLoadedPlaylist();
                        if (loaded != null) {
                            playlist = loaded;
                            playlist.repeatMode = repeat;
                            playlist.shuffleMode = shuffle;
                            setServicePlaylist(playlist);
                            refreshPlaylistAdapter();
                            // Writes the merged list back so the manager's saved copy reflects the
                            // current index and state.
                            savePlaylist();
                            if (canChangeList) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                            syncPlaybackUi();
                            // The blink timer is started only when this playlist is the one loaded
                            // and the service is paused.
                            if (audioService == null || !isPlayingPlaylist()) {
                                break;
                            }
                            if (audioService.getPlaybackState() != AudioService.PlaybackState.Paused) {
                                break;
                            }
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    } while (false);
                    break;
                }
                // Nothing saved to load: build the list by expansion instead, which answers later
                // with PLAYLIST_EXPANDED or ERROR.
                if ("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                    break;
                }
                // Same installation as LOADED, but with no save, UI sync or blink start, since the
                // expand request already asked the manager to save afterwards; the refresh spinner
                // stops here.
                if ("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    do {
                        boolean canChangeList = false;
                        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                            canChangeList = true;
                        }
                        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffle = getPlaylistMode();
                        Playlist loaded = Radio106866_PlaylistManager.getLoadedPlaylist();
                        if (loaded != null) {
                            playlist = loaded;
                            playlist.repeatMode = repeat;
                            playlist.shuffleMode = shuffle;
                            setServicePlaylist(playlist);
                            refreshPlaylistAdapter();
                            if (canChangeList) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                    } while (false);
                    stopRefreshProgress();
                    break;
                }
                if ("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    break;
                }
                // Any other action that is not ERROR ends handling here.
                if (!"net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.ERROR".equals(action))
                    break;
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                do {
                    if (statusStr == null)
                        break;
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                } while (false);
            } while (false);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Selects the row, then, when the adapter has an item there and the service is connected,
     * gives the service this playlist and sends its play action with the index. If the service is
     * not bound yet, it binds with the same intent; otherwise it syncs the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        // recyclerView must already exist, which onCreate ensures before any track can be chosen.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);
            Intent submitIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            submitIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", trackIndex);
            startService(submitIntent);
            // Dropping the cached view makes syncPlaybackUi rewrite the title, because it sets the
            // title only while trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(submitIntent, serviceConnection, 1);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Negative indexes come from rows with no position and are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        String label = getEventName();
        String key = getActivityTitleForAnalytics();
    }

    /**
     * statusText keeps the text even when the view is missing, so onSaveInstanceState can store
     * it; the view lookup is cached after the first find.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Caches the time view on first use; onStop does not reset it, unlike the title view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            do {
                if ("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action))
                    break;
                "net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action);
            } while (false);
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar, but only while the service holds this
     * screen's playlist. STATE_CHANGED updates buttons, seek bar, time and blinking, then redraws
     * rows. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list played from another screen would otherwise overwrite this
            // screen's controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            do {
                if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // null or unknown names.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            // Stopping the blink may leave the time hidden mid-cycle, so it is
                            // forced visible again.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        case Playing:
                            syncPlaybackUi();
                            updatePlayButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop, the title is cleared unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTitleText("");
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
                }
                // The position extra defaults to 0 when absent; the time text updates even without
                // a seek bar.
                if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                    break;
                }
                if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a real text is blanked while the service is
                    // stopped and the title already holds something other than no_track, matching
                    // the Stopped handling above.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTitleText(text);
                    break;
                }
                if ("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)) {
                    break;
                }
                // Only ERROR with a non-null message changes the title; other actions end here.
                if (!"net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action))
                    break;
                String message = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (message == null)
                    break;
                setTitleText(message);
            } while (false);
        }
    }

    /**
     * Cache-service connection. On connect it stores the service, marks it bound, and calls
     * selectFile and then loadAndMerge with the two cache file names before anything else here
     * uses the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio106866_cache.dat");
        }

        // Called when the service process goes away unexpectedly; clearing cacheBound lets the
        // next onStart bind again.
        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the elapsed time while playback is paused or stopped
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips progressVisible and shows or hides the time. With the flag false the
        // view goes INVISIBLE and the flag turns true, so the next tick shows it again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = View.VISIBLE;
                if (!progressVisible) {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reschedules itself on the seek
     * bar, or on the time view when there is no seek bar, and stops rescheduling once the service
     * is no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the time then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio106866.this.progressRunnable, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(Radio106866.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Created with the activity, so posted runnables run on its thread; dialog switches from
     * info-fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Audio-service connection. On connect it syncs the controls, starts blinking when this list
     * is paused in the service, and reconciles the two playlists. It then tries one auto-play: an
     * index from the launch intent first, else a pending start at track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service instance, which is read here.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // A paused service showing this list should blink its time straight away, just as a
            // Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (blinkTimer != null)
                    blinkTimer.start();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list as given.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // The launch index plays only if the service is stopped, or paused on another
                // list. It is cleared after one attempt either way, so a later rebind does not
                // replay it.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                    return;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    private boolean retainedInstance;
    /**
     * Display rotation recorded in onCreate; -1 until read.
     */
    private int rotation = -1;
    /**
     * autoPlayIndex comes from the "AutoPlayTrack" launch extra, with -1 meaning none. Both are
     * consumed by refreshPlaylistAdapter or onServiceConnected, whichever first sees a playlist
     * and a connected service.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;

    /**
     * Asks the manager to expand the playlist from four parallel resource arrays (files, titles,
     * descriptions, types) into the shell published here, then save it as
     * Radio106866_playlist.json. The spinner starts at once, and the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent submitIntent = new Intent("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106866_PlaylistManager.class);
        // The shell holds folder, source, shuffle mode, repeat off and the class name as id; the
        // receiver later reads the filled list back through getLoadedPlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio106866/radio_playlist_480537_260045_106866";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Published before the EXPAND intent is sent.
        Radio106866_PlaylistManager.setLoadedPlaylist(builder.build());
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106866_track_files);
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106866_track_titles);
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106866_track_descriptions);
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106866_track_types);
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106866_playlist.json");
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(submitIntent);
        startRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * vibrantDefault -1 means no swatch, so the bar keeps its colour; mutedDefault is passed on,
     * where -1 again means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantDefault, int mutedDefault) {
        if (vibrantDefault != -1) {
            toolbarColor = vibrantDefault;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(mutedDefault);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Blink phase flag toggled by blinkTimer.
     */
    private boolean progressVisible = false;
    /**
     * True when the playlist is built by manager expansion. It picks the load path in onCreate,
     * the refresh path in onRestart and the save in onStop, and it is kept in saved state.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Loads the content ad into the layout again once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. On return, a
     * granted permission resumes the pending sound request; a refusal clears the pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    setRingtoneOrSound(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Uses the shared audio_main layout, which holds the music_controls stub and the recycler
     * view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar from its stub, wires the buttons, sets up the list and restores saved
     * dialog and refresh state. It then picks the playlist source, sets the volume stream, loads
     * the ad and applies toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106866_activity_title);
        // The stub is swapped for the radio_controls layout; if inflating gives no view, the stub
        // is hidden so the screen still works without controls.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            do {
                if (stub.inflate() != null)
                    break;
                stub.setVisibility(View.GONE);
            } while (false);
        }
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

        // Only filled while unset.
        do {
            if (themeColor != -1)
                break;
            themeColor = AppStrings.getAppNameRes(this);
        } while (false);

        boolean trackInfoShowing;
        // Restores the dialog texts, scroll and bad URL, the title text and the refresh flags.
        // trackInfoShowing merges the saved dialog flag with a pending fetch.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info fetch counts as showing, which makes the playlist load below ask
            // for max age 0.
            if (pendingTrack != null)
                trackInfoShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoShowing = false;
        }

        do {
            Intent intent = getIntent();
            if (intent == null)
                break;
            // Track index to auto-play from the launch intent; -1 when absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } while (false);
        autoPlayPending = false;
        // When the manager is not already busy, an expandable playlist is loaded (falling back to
        // expansion on NOT_LOADED), and any other playlist is built right here from resources.
        if (!Radio106866_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106866_track_types, R.array.Radio106866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; it goes to the manager as MAX_AGE_MILLISECS, and 0 is
                // sent instead when the info dialog was up or pending.
                startPlaylistLoad((!showingTrackInfo && !trackInfoShowing) ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, then
                // shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio106866/radio_playlist_480537_260045_106866";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio106866_track_files, R.array.Radio106866_track_titles, R.array.Radio106866_track_descriptions, R.array.Radio106866_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running. A fresh start recomputes the flags; a recreation keeps
            // the ones restored above. A running expansion gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106866_track_types, R.array.Radio106866_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio106866_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // "window" is Context.WINDOW_SERVICE.
        WindowManager wm = (WindowManager)getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoDialog, and
     * OK or cancel clear showingTrackInfo. The indeterminate progress dialog cancels the running
     * fetch and removes itself, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoDialog = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoDialog)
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

            case PROGRESS_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Acts only while a fetch exists, clearing the task and the pending track so a
                // recreated activity does not restart it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_INFO_DIALOG);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the five sections from the
     * trackInfo fields. For progress it starts the fetcher that suits the pending track: Shoutcast
     * status for live streams, asset metadata for bundled files, stream metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Only fills the view while the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoDialog == null)
                return;
            TextView titleText = (TextView)trackInfoDialog.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Artist, album, year, Shoutcast and description each follow the same rule: non-empty
            // text shows the heading, rule and text; otherwise all three are GONE.
            View artistHeading = trackInfoDialog.findViewById(R.id.artist_heading);
            View artistLine = trackInfoDialog.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoDialog.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoDialog.findViewById(R.id.album_heading);
            View albumLine = trackInfoDialog.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoDialog.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoDialog.findViewById(R.id.year_heading);
            View yearLine = trackInfoDialog.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoDialog.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoDialog.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoDialog.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoDialog.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoDialog.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoDialog.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoDialog.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scroll is restored only when there is a description.
                    final ScrollView scrollView = (ScrollView)trackInfoDialog.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the ScrollView has laid out the new
                        // text; scrolling earlier would be clamped to the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == PROGRESS_INFO_DIALOG) {
            // Because a managed dialog is prepared again when shown, a pendingTrack restored from
            // saved state restarts its fetch here.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams query their status unless this URL was the last one that failed; a
                // repeat of that URL opens the info at once with empty metadata.
                if (track.type.isLiveStream()) {
                    if (differsFromLastBadHtml(track.uri)) {
                        pendingTrack = track;
                        ShoutcastInfoTask.DialogListener listener = new ShoutcastInfoTask.DialogListener() {
                            @Override
                            public void onStatus(String url, int code) {
                                // An error answer or a page that is no status page: the URL is not asked again.
                                if (code == -1 || code == -3)
                                    lastBadHtml = url;
                            }

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo metadata) {
                                showTrackInfo(track, metadata);
                            }
                        };
                        // The task is stored so cancelling the progress dialog or destroying the
                        // activity can stop it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                pendingTrack = track;
                // For non-live tracks the callback closes the progress dialog and fills the fields
                // from the metadata found. A missing or empty title falls back to the track title,
                // and the Shoutcast section is cleared.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        removeDialog(PROGRESS_INFO_DIALOG);
                        infoTask = null;
                        pendingTrack = null;
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : track.title;
                        trackInfoArtist = info != null ? info.artist : null;
                        trackInfoAlbum = info != null ? info.album : null;
                        trackInfoYear = info != null ? info.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                // Bundled tracks are read through an asset file descriptor opened from the
                // playlist folder.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : "Radio106866/radio_playlist_480537_260045_106866";
                        // Folder "F" and file "a.mp3" give "F/a.mp3"; a null or empty folder
                        // leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track has its URI read by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
            // No pending track: the progress dialog is removed from a posted runnable instead of
            // during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(PROGRESS_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * fills the fields and opens the info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream. The Shoutcast section gets five lines: online or
     * offline, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * emptied so their sections hide, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastInfo;
        // ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
        // no metadata.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed under the station title after a blank line, e.g.
            // "Station", a blank line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Empty strings, not null, so onPrepareDialog hides these sections and onSaveInstanceState
        // stores them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL never differs, so it is never fetched; while lastBadHtml is null, every non-null
     * URL differs.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the path the
     * cache service builds for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Inflates the radio menu, keeps share as an icon action or removes it, and keeps refresh only
     * when needRefreshAction holds. A spinner asked for earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // setShowAsAction(2) is MenuItem.SHOW_AS_ACTION_ALWAYS.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater on to the base class overload along with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Every path returns true, including items passed on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        do {
            boolean handled = false;
            Playlist.RepeatMode repeat;
            String text;
            Playlist.ShuffleMode shuffle;
            switch (item.getItemId()) {
                // Refresh stores the scroll position and playback state first, then expands the
                // playlist again, which saves it and starts the spinner.
                case R.id.refresh:
                    savePlaybackState();
                    expandPlaylist();
                    String label = getEventName();
                    String key = getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case R.id.goto_current_track:
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                    handled = true;
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent submitIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(submitIntent);
                    }
                    handled = true;
                    break;

                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, null);
                        handled = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, null);
                        handled = true;
                    }
                    break;

                // The shuffle items leave handled false, so after setting the mode the item is
                // also offered to the base class.
                case R.id.shuffle_mode_on:
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffle, null);
                    break;

                case R.id.shuffle_mode_off:
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffle, null);
                    break;

                // Share text prefers the service's now-playing text (when it is not no_track) plus
                // the URI of a remote current item, then the playlist's current item. Failing both
                // it uses the app name, and it is sent as plain text with ACTION_SEND.
                case R.id.share:
                    text = "";
                    // The service's text is used whenever it has a current track, even from
                    // another playlist.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String serviceTitle = audioService.getNowPlayingText();
                        if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, serviceTitle);
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null && serviceItem.isRemote()) {
                            if (text.length() > 0)
                                text = text + " ";
                            text = text + serviceItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Used only when the list has a current index, since getCurrentIndex
                        // returns -1 for none.
                        AudioItem listItem = playlist.getCurrentItem();
                        text = describeItem(listItem);
                    }
                    do {
                        if (text.length() == 0) {
                            String appname = AppStrings.getAppName(this, themeColor);
                            text = getString(R.string.listening_to, appname);
                        }
                    } while (false);
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
            }
            // Unhandled items go to the base class.
            if (!handled) {
                boolean returnVal = super.onOptionsItemSelected(item);
                if (returnVal)
                    return true;
            } else {
                break;
            }
            handled = false;
        } while (false);
        return true;
    }

    /**
     * Marks a configuration-change restart; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type preference, binds the audio service (START action, player type 3)
     * unless bound or binding, and binds the cache service. It then registers the three local
     * receivers and syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, 1);
        }
        // BIND_AUTO_CREATE starts the cache service if needed; the connection callback sets
        // cacheBound.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so a start-stop cycle pairs one registration with one
        // unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Done last, so a service already connected shows its state at once.
        syncPlaybackUi();
    }

    /**
     * Creates the adapter on first call or points the existing one at the current playlist, then
     * scrolls to the row saved in preferences. It also consumes a waiting auto-play once both a
     * playlist and a connected service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        // The adapter receives this activity as context and as both listener interfaces, with the
        // radio row layout.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106866);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // "listIndex" is written by savePlaybackState; 0 when absent.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastPosition);
        }

        // Without a playlist and a service, auto-play waits for onServiceConnected.
        do {
            if (playlist == null || audioService == null)
                break;
            // The launch index plays only when the service is stopped, or paused on a different
            // list, so playback already running here is not interrupted; the index is cleared
            // after one attempt.
            if (autoPlayIndex >= 0) {
                boolean canChangeList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canChangeList))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                autoPlayPending = false;
                break;
            }
            // No launch index: a pending start plays track 0 under the same condition.
            if (!autoPlayPending)
                break;
            boolean canChangeList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !canChangeList))
                playTrack(0);
            autoPlayPending = false;
        } while (false);
    }

    /**
     * Asks the manager for the saved playlist file, accepting one no older than maxAgeMillis. The
     * answer comes as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent submitIntent = new Intent("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.action.LOAD", null, this, Radio106866_PlaylistManager.class);
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106866_playlist.json");
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(submitIntent);
    }

    /**
     * Preferences file that holds the saved shuffle and repeat modes.
     */
    private SharedPreferences getActivityPreferences() {
        do {
            SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", MODE_PRIVATE);
            return preferences;
        } while (false);
    }
    /**
     * Takes the shuffle mode from the playlist when present, else from the service, else
     * SEQUENTIAL. A playlist whose mode is null yields null, since the later sources are not
     * checked then.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        do {
            if (mode != null)
                break;
            if (playlist != null) {
                mode = playlist.shuffleMode;
                break;
            }
            if (audioService != null) {
                mode = audioService.getShuffleMode();
                break;
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        } while (false);
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and with a playlist also
     * its player state name and current index. commit writes synchronously before the activity
     * goes to the background.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Null or empty text shows nothing; one Toast is reused, with its text replaced each time.
     */
    private void showToast(String text) {
        do {
            if (text == null || text.length() <= 0)
                break;
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        } while (false);
    }

    /**
     * True when the service holds this same playlist, whatever its play state; other code uses it
     * to decide whether service broadcasts and buttons concern this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        do {
            if (audioService == null)
                break;
            if (playlist == null)
                break;
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        } while (false);
        return result;
    }

    /**
     * Hands newPlaylist to the service after copying over the service's position and play state.
     * It returns without a handover when the service holds a different, unrelated list.
     */
    private void setServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes the list directly.
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service list is not equal to the screen's current playlist, its index is
            // carried over; when it is equal, only the play state is copied.
            if (!servicePlaylist.equals((Object)playlist)) {
                // A list from another playlist is left with the service.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service list's own index is trusted only while it still points at the
                // service's current item; otherwise that item is looked up in the new list.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // Looked up by matching item first, then by URI; -1 when neither is found
                        // or the service has no current item.
                        index = newPlaylist.indexOf(item);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(item.uri);
                    } else {
                        index = -1;
                    }
                }
                // An invalid index leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // Keeps the row's play state in step with the service.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // Player type 3 is set with every handover, as elsewhere in this class.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Applies the mode to this playlist and to the service's list, stores its name under
     * "PLAYLIST_MODE", and toasts non-empty text. mode must not be null because its name is
     * stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        do {
            Playlist servicePlaylist;
            if (playlist != null)
                playlist.shuffleMode = mode;
            if (audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                    servicePlaylist.shuffleMode = mode;
            }
            SharedPreferences prefs = getActivityPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    editor.commit();
                }
            }
        } while (false);
        do {
            if (toastText == null || toastText.length() <= 0)
                break;
            showToast(toastText);
        } while (false);
    }

    /**
     * Sends the mode to the service, sets it on the playlist, stores its name under "REPEAT_MODE",
     * and toasts non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        do {
            SharedPreferences prefs = getActivityPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
                }
            }
        } while (false);
        do {
            if (toastText == null || toastText.length() <= 0)
                break;
            showToast(toastText);
        } while (false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists refresh on return. The ad helper is reset, a list last reported
     * EXPANDED is expanded again, and one reported SAVED is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            do {
                AdHelper.reset();
                // Other statuses, such as a load or expansion still running, start nothing.
                PlaylistStatus status = Radio106866_PlaylistManager.getStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                    break;
                }
                if (status == PlaylistStatus.SAVED)
                    startPlaylistLoad(86400000L);
            } while (false);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves the info-dialog state, the title text and the refresh flags read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is stored only when one exists; onCreate treats its presence as a
        // showing dialog.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads 0.
        do {
            if (!showingTrackInfo)
                break;
            if (trackInfoDialog == null)
                break;
            View view = trackInfoDialog.findViewById(R.id.scrollview);
            if (view == null)
                break;
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        } while (false);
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

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * releases both bindings and all three receivers, and stops blinking. It then drops the cached
     * title view and seek bar and collapses the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio106866_PlaylistManager.isSaving(this))
            savePlaylist();
        do {
            if (cacheTask == null)
                break;
            cacheTask.cancel(true);
            cacheTask = null;
        } while (false);
        // Both binding flags clear, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(serviceConnection);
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
        // The time text is left visible so it is not stuck hidden by a blink phase.
        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // Cleared so the next syncPlaybackUi rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any info fetch and clears the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Pulls the service's state into the controls when it holds this playlist: the title if not
     * yet written, the position as time text, polling while playing, and the play or pause button.
     */
    private void syncPlaybackUi() {
        do {
            if (audioService == null)
                break;
            if (!isPlayingPlaylist())
                break;
            // With no current track the time shows "0:00" and the title is left as is.
            if (audioService.hasCurrentTrack()) {
                // The title is set only while the title view is not cached, so playTrack and
                // onStop force a refresh by nulling it.
                if (trackTitleView == null) {
                    String serviceTitle = audioService.getNowPlayingText();
                    setTitleText(serviceTitle);
                }
                int position = audioService.getPosition();
                String timeStr;
                if (position != -1)
                    timeStr = TimeFormatter.format(position);
                else
                    timeStr = "0:00";
                setTimeText(timeStr);
                // Starts the once-per-second progress polling, which stops on its own once the
                // service stops playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            } else {
                setTimeText("0:00");
            }
            boolean nowPlaying = audioService.isPlaying();
            updatePlayButtons(nowPlaying);
        } while (false);
    }

    /**
     * Pause is shown, and play hidden, only while playing and the service holds this playlist;
     * otherwise play is shown.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Defaults to true when no TelephonyManager exists; false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        do {
            TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            if (telMgr == null)
                break;
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        } while (false);
        return result;
    }

    /**
     * Handles control-bar and indicator clicks. Play, pause and stop become service intents.
     * Previous and next go to the service when it holds this list, and otherwise only move this
     * list's current row. The repeat and shuffle indicators step through their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        do {
            if (view == null)
                break;
            switch (view.getId()) {
                case R.id.play:
                    do {
                        if (audioService == null)
                            break;
                        // Play always hands this playlist to the service first, so it takes over
                        // from any other list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent submitIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // 0 is used only without a playlist; otherwise the current index is sent
                        // as is, including -1 when none is set.
                        int trackIndex = 0;
                        if (null != playlist)
                            trackIndex = playlist.getCurrentIndex();
                        submitIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", trackIndex);
                        submitIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                        startService(submitIntent);
                        String label = getEventName();
                        String key = getActivityTitleForAnalytics();
                    } while (false);
                    break;

                case R.id.pause:
                    do {
                        if (audioService == null)
                            break;
                        Intent submitIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(submitIntent);
                    } while (false);
                    break;

                case R.id.stop:
                    do {
                        if (audioService == null)
                            break;
                        Intent submitIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(submitIntent);
                    } while (false);
                    break;

                // Previous and next go through the service only when it plays this list; otherwise
                // they move the local cursor and redraw the rows.
                case R.id.prev:
                    do {
                        if (isPlayingPlaylist()) {
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                        do {
                            if (playlist == null)
                                break;
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } while (false);
                        if (playlist == null) {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        }
                    } while (false);
                    break;

                case R.id.next:
                    do {
                        if (isPlayingPlaylist()) {
                            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                        do {
                            if (playlist == null)
                                break;
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } while (false);
                        if (playlist == null) {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        }
                    } while (false);
                    break;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap gives ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeat) {
                        case ONE_TRACK:
                            repeat = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeat = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeat, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            repeat = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeat, getString(R.string.repeating_current_song));
                            break;

                        default:
                            break;
                    }
                    break;

                // Any mode other than SEQUENTIAL switches to SEQUENTIAL; SEQUENTIAL switches to
                // SHUFFLE.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffle = getPlaylistMode();
                    if (shuffle != Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
                        break;
                    } else {
                        shuffle = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
                    }
                    break;
            }
        } while (false);
    }


    /**
     * Saves the scroll and playback state on every pause and clears the retained-instance mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Builds the per-row menu. Each entry's item id is the row position and its group id is the
     * action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position gives an
     * empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        do {
            if (playlist == null)
                break;
            if (!playlist.isValidIndex(position))
                break;
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row with an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; the notification, alarm and share entries depend on
            // their flags only.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        } while (false);
    }

    /**
     * Decodes the row from the item id and the action from the group id. Groups 1 to 4 and 6 come
     * from onCreateTrackContextMenu; groups 11 to 19 cover cache and playback actions. Any handled
     * group returns true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items that carry no row index belong to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // Info: storing the track and showing the progress dialog makes onPrepareDialog start the
        // right fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrack = item;
                    showDialog(PROGRESS_INFO_DIALOG);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Sounds need write-settings permission first; without it the request is
                    // parked and the user is sent to the system screen.
                    if (canWriteSettings())
                        setRingtoneOrSound(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneOrSound(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneOrSound(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                    return true;
                }
                break;

            // Shares the row's description as plain text, toasting when the playlist or item is
            // missing.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                String appname = AppStrings.getAppName(this, themeColor);
                                text = getString(R.string.listening_to, appname);
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download then play: a PLAY intent with the row, playlist id, manager prefix, title
            // and a PendingIntent to reload the saved playlist is wrapped in a PendingIntent for
            // the cache service to fire when the download ends.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // RequestCodes.next gives each PendingIntent its own request code, so a
                        // new one does not match and reuse an earlier one.
                        int requestId = RequestCodes.next();
                        Playlist currentList = playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                        if (currentList != null)
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", currentList.id);
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio106866_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", itemTitle);
                        // The reload PendingIntent lets the service rebuild the playlist from
                        // Radio106866_playlist.json when it autoplays.
                        Intent loadIntent = Radio106866_PlaylistManager.newLoadIntent(this, "Radio106866_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                        // With the cache service bound the call is direct; otherwise the same
                        // request goes as a DOWNLOAD intent, which also starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        String label = getEventName();
                        String key = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Download only, without autoplay, for cacheable non-live items.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(trackIndex);
                String label = getEventName();
                String key = getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row the service is currently on in this same list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Reset progress: the current track also has its service position reset, and the cache
            // entry's progress goes to 0 in either case. The rows redraw only after a change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly or through a DELETE intent when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Request codes 1 to 3 come from setRingtoneOrSound and map to sound types 1, 2 and 4. Grant
     * result 0 is PERMISSION_GRANTED, and the pending pair is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(permissionTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(permissionTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(permissionTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for every request code, so a stale pending pair never lingers.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists it only
     * sets the flag, so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        boolean startLater = false;
        do {
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            else
                startLater = true;
        } while (false);
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the spinner when the item exists and always clears the deferred-start flag.
     */
    private void stopRefreshProgress() {
        do {
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        } while (false);
        startProgressWhenReady = false;
    }

    /**
     * Publishes the current playlist to the manager, then requests a SAVE to
     * Radio106866_playlist.json; the PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent submitIntent = new Intent("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.action.SAVE", null, this, Radio106866_PlaylistManager.class);
        submitIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106866_playlist.json");
        // Published before the SAVE intent goes out.
        Radio106866_PlaylistManager.setLoadedPlaylist(playlist);
        startService(submitIntent);
    }
    /**
     * Below API 23 write-settings access comes with the install, so only newer versions call
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        do {
            if (Build.VERSION.SDK_INT < 23)
                break;
            result = Settings.System.canWrite(this);
        } while (false);
        return result;
    }
    /**
     * Parks the sound kind and row, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * cancel or dismissal clears the parked pair.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }
    /**
     * The same click listener serves both buttons; which tells them apart, -1 for positive and -2
     * for negative.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Parks the request, then makes sure external-storage write permission is held. Without it, it
     * shows a rationale dialog or asks the system directly, using the sound kind as the request
     * code. With it, it maps kinds 1, 2 and 3 to sound types 1, 2 and 4 and sets the sound at
     * once.
     */
    private void setRingtoneOrSound(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                // permissionRequestCode still holds the parked kind here, so
                                // onRequestPermissionsResult maps it the same way as a direct
                                // request.
                                ActivityCompat.requestPermissions(Radio106866.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                break;

                            case -2:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // The alarm choice, kind 3, maps to sound type 4, the value ringtoneTypeName expects.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(trackIndex, 1);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, 2);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream, and telephony exists for a ringtone. The first failing check
     * toasts and stops; otherwise SetRingtoneService gets the item, folder and type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        boolean externalStorageMounted = false;
        do {
            String state = Environment.getExternalStorageState();
            String mounted = Environment.MEDIA_MOUNTED;
            if (mounted.equals(state))
                externalStorageMounted = true;
            if (!externalStorageMounted) {
                Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            if (playlist == null) {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item == null) {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            if (item.type.isLiveStream()) {
                Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            // Only type 1, the ringtone, needs telephony; notification and alarm sounds go ahead
            // without it.
            if (!hasTelephony() && ringtoneType == 1) {
                Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } while (false);
    }

    /**
     * Names sound types 1, 2 and 4 for the toasts; the mapping in setRingtoneOrSound turns the
     * alarm menu choice into 4 before it gets here.
     */
    private String ringtoneTypeName(int type) {
        String result = null;
        do {
            switch (type) {
                case 1:
                    result = getString(R.string.ringtone);
                    break;

                case 2:
                    result = getString(R.string.notification_sound);
                    break;

                case 4:
                    result = getString(R.string.alarm_sound);
                    break;

                default:
                    // Any other type is a caller error and throws.
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } while (false);
        return result;
    }
}
