/*
 * Runs a radio playlist screen. It shows the tracks of a Playlist in a RecyclerView and turns
 * button, list and menu actions into start intents for AudioService, AudioCacheService,
 * SetRingtoneService and Radio250307_PlaylistManager. onStart binds the audio and cache services
 * and registers three local broadcast receivers, and onStop undoes all of it; the two
 * ServiceConnection callbacks set the audioService and audioCacheService fields, which the rest of
 * the class tests for null before use. The playlist is either built from resource arrays in
 * onCreate or, when it is expandable, requested from the playlist manager and read from its
 * getLastPlaylist slot once PlaylistManagerReceiver sees a loaded or expanded broadcast.
 * AudioServiceReceiver, the one-second progressUpdater and the blink timer keep the title, the
 * time text and the play/pause buttons in step with the service, while background metadata tasks
 * fill a track-info dialog through deliverTrackInfo and showTrackInfo.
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

/**
 * Serves as its own View.OnClickListener for the control buttons and as PlaylistAdapter's
 * track-click and track-menu listener. updateAdapter passes this instance to the adapter for all
 * three roles, so the adapter calls back into onTrackSelected and onCreateTrackContextMenu.
 */
public class Radio250307 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable passes it the activity and the
     * "material" key to decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch color that was not -1 from onToolbarSwatchReady, and it is applied as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText", put back into the title
     * view in onCreate, and compared with the no_track string when playback stops or the
     * now-playing text changes.
     */
    private String statusText;
    /**
     * Set by playerConnection once the bind completes and cleared in onDestroy. Until then it is
     * null, and almost every method tests it before sending commands.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop. The null test in onStart keeps
     * a second onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until its onServiceDisconnected or
     * onStop. onStart binds the cache service again only while this flag is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes. Several context-menu cache actions fall back to
     * sending AudioCacheService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A background reconcile task. onStop cancels it and drops the reference, so it never outlives
     * the visible period.
     */
    private Radio250307.CacheSyncTask cacheSyncTask;
    /**
     * The body view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is captured in onSaveInstanceState, restored in
     * onCreate, reset to 0 for each new result, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, survive recreation through the bundle,
     * and are shown by onPrepareDialog for dialog 2, where a null or empty value hides its
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so a recreated activity counts as restoring track info and reloads the
     * playlist with a zero maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, if any. Cancelling the progress dialog or destroying the activity
     * cancels it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask metadataLoader;
    /**
     * isTrackChanged compares a live stream's URI against this value: a different URI starts a
     * stream query, and an equal one shows an empty result at once. In the code here it is only
     * saved and restored through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the resource arrays. In that case the playlist comes
     * from Radio250307_PlaylistManager instead of being built in onCreate, and onStop and
     * onRestart save, reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track is played once the service and
     * playlist are both available. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the options menu is built or when refreshNeeded
     * caused the item to be removed. showRefreshAction and hideRefreshAction expand or collapse
     * its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made while refreshItem was still null, so
     * onCreateOptionsMenu can apply it once the item exists. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible. OK or cancel clears it, and onCreate reads it to
     * pick a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be swapped for the service's own instance when both describe
     * the same playlist, so index and state changes made by the service show up here.
     */
    private Playlist playlist;
    private LoaderTask cacheStatusListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it through AppStrings. Share text uses it when no track text can
     * be built.
     */
    int appNameResId;
    /**
     * Together with pendingItemId, this carries a ringtone request (code 1, 2 or 3 and the track
     * index) across permission prompts and the settings screen. -1 in either field means no
     * request is pending.
     */
    private int pendingRequestCode;
    private int pendingItemId;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Created lazily by showToast and then reused for each later message.
     */
    private Toast toast;
    /**
     * Both start at the same value and are replaced by applyToolbarTheme, which onCreate and
     * onToolbarSwatchReady call.
     */
    private int textColor;
    private int accentColor;
    /**
     * serviceBound is true while the player connection is up. serviceBinding is set before each
     * bindService so onStart does not bind again while a bind is still in flight; onStop clears
     * both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate both the context-menu entries and their handlers. The constructor leaves
     * ringtone, notification and alarm false and share true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled;
    /**
     * The visibility the next blink tick will apply to the time view. It starts false, so the
     * first tick hides the time.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate. It stays -1 when no default display is
     * returned.
     */
    private int rotation;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is used at most once, either by
     * the player connection or by updateAdapter, and reset to -1 afterwards.
     */
    private int autoPlayTrack;
    /**
     * Receives the AudioService binder for both the onStart bind and the bind made by playTrack.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blink of the time view while playback is paused. startBlinker starts it,
     * restoreBlinker and onStop stop it.
     */
    private BlinkTimer blinker;
    /**
     * Self-rescheduling one-second tick that refreshes the position display while the service
     * reports playing.
     */
    private Runnable progressUpdater;

    /**
     * Field defaults are set here, and the anonymous callbacks below reach the activity through
     * Radio250307.this.
     */
    public Radio250307() {
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Initial colors. applyToolbarTheme overwrites both when onCreate calls it.
        this.textColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder; any other binder type makes this cast throw
                // ClassCastException.
                Radio250307.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio250307.this.serviceBound = true;
                isTimeDisplayEnabled();
                // AudioServiceReceiver drops every broadcast while audioService is null, so the
                // title, time and buttons are brought up to date here once the service is known.
                Radio250307.this.updateNowPlayingUi();
                // If the service is already paused on this playlist, the time starts blinking
                // right away instead of waiting for the next Paused broadcast.
                if (Radio250307.this.audioService != null && Radio250307.this.isPlayingCurrentPlaylist() && Radio250307.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio250307.this.startBlinker();
                }
                // Reconciles playlists. When the service holds the same non-empty playlist, this
                // screen adopts the service's instance; when the service holds nothing, it
                // receives this screen's playlist. A different non-empty service playlist is left
                // untouched.
                if (Radio250307.this.playlist != null && Radio250307.this.audioService != null) {
                    final Playlist current = Radio250307.this.audioService.getPlaylist();
                    if (current != null && current.size() != 0) {
                        if (Radio250307.this.playlist.isSamePlaylist(current)) {
                            // Sharing the service's object means later index and state changes are
                            // seen here without copying. The adapter is pointed at that same
                            // instance.
                            Radio250307.this.playlist = current;
                            Radio250307.this.audioService.playerType = 3;
                            Radio250307.this.audioService.setCacheEnabled(isAudioCacheEnabled());
                            isAudioCacheEnabled();
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio250307.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(current);
                            }
                        }
                    } else {
                        // The service holds no playlist or an empty one, so it takes this screen's
                        // playlist.
                        Radio250307.this.audioService.setPlaylist(Radio250307.this.playlist);
                        Radio250307.this.audioService.playerType = 3;
                        Radio250307.this.audioService.setCacheEnabled(isAudioCacheEnabled());
                    }
                    isAudioCacheEnabled();
                    // The auto-play track is only started when the service is stopped, or paused
                    // on some other playlist, so a track already playing is not interrupted. The
                    // request is then cleared either way.
                    if (Radio250307.this.autoPlayTrack >= 0) {
                        if (Radio250307.this.audioService.isStopped() || (Radio250307.this.audioService.isPaused() && !Radio250307.this.playlist.isSamePlaylist(Radio250307.this.audioService.getPlaylist()))) {
                            Radio250307.this.playTrack(Radio250307.this.autoPlayTrack);
                        }
                        Radio250307.this.autoPlayTrack = -1;
                        // Clearing both flags and returning means an explicit track wins over the
                        // play-from-first fallback below.
                        Radio250307.this.autoPlayPending = false;
                        return;
                    }
                    // With no explicit track, a pending auto-play starts index 0, the first track.
                    if (Radio250307.this.autoPlayPending) {
                        Radio250307.this.playTrack(0);
                        Radio250307.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio250307.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service is told to use its data file and to merge this screen's cache
                // file, in that order, as soon as it binds.
                Radio250307.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio250307.this.cacheBound = true;
                Radio250307.this.audioCacheService.selectFile("audio_cache.dat");
                Radio250307.this.audioCacheService.loadAndMerge("Radio250307_cache.dat");
                isAudioCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio250307.this.cacheBound = false;
                // Disconnection drops both the bound flag and the status listener, so nothing
                // keeps pointing at the lost service.
                Radio250307.this.cacheStatusListener = null;
                isAudioCacheEnabled();
            }
        };
        // Each tick applies blinkVisible and then flips it. Starting from false, tick one sets
        // INVISIBLE (4), tick two VISIBLE (0), tick three INVISIBLE again, until restoreBlinker
        // stops it and forces VISIBLE.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio250307.this.timeCurrentView != null) {
                    Radio250307.this.timeCurrentView.setVisibility((Radio250307.this.blinkVisible ? 0 : 4));
                    Radio250307.this.blinkVisible = !Radio250307.this.blinkVisible;
                }
            }
        });
        // Reads the service position once and re-posts itself 1000 ms later only while the service
        // reports playing. A pause or stop therefore ends the loop on its own.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Without a service nothing is shown and nothing is re-posted, so the loop ends
                // here.
                if (Radio250307.this.audioService == null) {
                    return;
                }
                if (Radio250307.this.seekBar != null) {
                    final int position = Radio250307.this.audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time. Any other value
                    // goes through TimeFormatter, and the seek bar gets the raw value in both
                    // cases.
                    if (position != -1) {
                        Radio250307.this.seekBar.setProgress(position);
                        Radio250307.this.setTimeText(formatTime(position));
                    } else {
                        Radio250307.this.seekBar.setProgress(position);
                        Radio250307.this.setTimeText("0:00");
                    }
                    if (Radio250307.this.audioService.isPlaying()) {
                        // The next tick is posted on the view being updated.
                        Radio250307.this.seekBar.postDelayed(Radio250307.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is refreshed and the loop is driven
                // through timeCurrentView.
                isTimeDisplayEnabled();
                final int position = Radio250307.this.audioService.getPosition();
                if (position != -1) {
                    Radio250307.this.setTimeText(formatTime(position));
                } else {
                    Radio250307.this.setTimeText("0:00");
                }
                if (Radio250307.this.audioService.isPlaying()) {
                    Radio250307.this.timeCurrentView.postDelayed(Radio250307.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds share text for one item. The title gains a parenthesised list of the present artist,
     * album and year, and remote items get their URI appended. For example, title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title never gains "()".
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    s = title;
                }
            } else {
                // With no title, the text is the URI alone, or empty when the URI is null or empty
                // too.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    // Stand-in flags of this activity type; the radio screen neither caches audio nor seeks.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * PlaylistManagerReceiver applies this to every loaded or expanded playlist, replacing
     * whatever repeat mode that playlist carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Static entry point for metadata listeners. It forwards the result to showTrackInfo, which
     * does the dialog work through the handler.
     */
    static void deliverTrackInfo(final Radio250307 radio250307, final AudioItem audioItem, final ShoutcastInfo mediaResult) {
        radio250307.showTrackInfo(audioItem, mediaResult);
    }

    /**
     * Turns a metadata result into the strings dialog 2 shows. Artist, album and year are always
     * emptied, so only title, stream info and description can appear.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo mediaResult) {
        String shoutcastInfo;
        // ShoutcastInfo.empty() is compared by reference; it stands for "no stream data" and gives
        // the same plain output as null.
        if (mediaResult != null && mediaResult != ShoutcastInfo.empty()) {
            final String property = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line. For example, item "Jazz" with
            // song "Blue" gives "Jazz", two line separators, then "Blue".
            this.trackInfoTitle = mediaResult.getSongTitle().length() > 0 ? audioItem.title + property + property + mediaResult.getSongTitle() : audioItem.title;
            // Five lines joined by the platform line separator, with none after the last one:
            // online or offline (status other than 0 counts as online), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(mediaResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(mediaResult.currentListeners), Integer.valueOf(mediaResult.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(mediaResult.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(mediaResult.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(mediaResult.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        // Kept empty so onPrepareDialog hides the artist, album and year rows.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * False when the cache service is unbound, the name is null or empty, or no file exists at the
     * cache path for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Makes a freshly loaded playlist take over from the service's one without losing the current
     * track, then hands it to the service. If the service holds a different playlist that is not
     * the same playlist as the loaded one, the method returns early and the service keeps what it
     * has.
     */
    private void syncPlaylist(final Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Index repair runs only when the service's playlist differs from this screen's
                // playlist, which callers have just set to the loaded one.
                if (!current.equals(this.playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's current index is kept only if the item at that index is the
                    // service's current item. Otherwise the item is searched for in the loaded
                    // playlist, first as an item and then by URI. Example: if the service plays
                    // item X at index 4 and the loaded list has X at 6, indexOf yields 6.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the loaded list, leaves the loaded
                    // playlist's own current index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so
                // savePreferences later stores the real state.
                loaded.playerState = this.audioService.getPlaybackState();
            }
            // A service with no playlist at all also receives the loaded one.
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Colors the control icons and texts. A color of -1 means the color should be derived from the
     * toolbar_theme attribute; when that theme is missing, textColor keeps its previous value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        // The accent starts as the text color and becomes the theme's tint for it when a toolbar
        // theme exists.
        this.accentColor = this.textColor;
        final int theme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme2), this.textColor);
        }
        // SRC_IN replaces every opaque pixel of the play, pause and stop icons with textColor
        // while keeping their shapes.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.textColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type code to its label: 1 gives ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException, so callers must translate menu
     * request code 3 into type 4 first.
     */
    private String getRingtoneTypeName(final int n) {
        int n2;
        switch (n) {
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
        return this.getString(n2);
    }

    /**
     * Step two of a ringtone request. It stores the request, then either asks for
     * WRITE_EXTERNAL_STORAGE (showing a rationale first when the platform says to) or, if the
     * permission is already held, calls setRingtone at once and clears the request.
     */
    private void handleStoragePermission(final int pendingRequestCode, final int pendingItemId) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemId = pendingItemId;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is missing, so the
        // request code is reused as the permission request code and onRequestPermissionsResult can
        // map it back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -2 is the negative button and -1 the positive one. Only the positive
                        // button asks for the permission; every other outcome drops the stored
                        // request.
                        switch (n) {
                            case -2: {
                                Radio250307.this.pendingRequestCode = -1;
                                Radio250307.this.pendingItemId = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio250307.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio250307.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio250307.this.pendingRequestCode = -1;
                                Radio250307.this.pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio250307.this.pendingRequestCode = -1;
                        Radio250307.this.pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4. Any other code does
        // nothing, and the request is cleared afterwards in every case.
        switch (pendingRequestCode) {
            case 1: {
                this.setRingtone(pendingItemId, 1);
                break;
            }
            case 2: {
                this.setRingtone(pendingItemId, 2);
                break;
            }
            case 3: {
                this.setRingtone(pendingItemId, 4);
                break;
            }
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Used when the app may not write system settings. It keeps the request and asks the user to
     * open the MANAGE_WRITE_SETTINGS screen for this package; onActivityResult with code 50
     * continues the flow.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingItemId) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemId = pendingItemId;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Radio250307.this.pendingRequestCode = -1;
                        Radio250307.this.pendingItemId = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                        // Request code 50 is the one onActivityResult checks when the user returns
                        // from the settings screen.
                        Radio250307.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio250307.this.pendingRequestCode = -1;
                        Radio250307.this.pendingItemId = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio250307.this.pendingRequestCode = -1;
                Radio250307.this.pendingItemId = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives.
     * Dismissing the dialog any other way runs the cancel listener.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored. One Toast object is created and reused, so each later
     * message sets new text on it instead of making another.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Counts as telephony when no TelephonyManager is returned or its phone type is not 0
     * (PHONE_TYPE_NONE).
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * The WRITE_SETTINGS check exists only from API 23. Earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stops blinking and forces the time view visible, so a stop during the hidden half of a blink
     * never leaves the time invisible.
     */
    private void restoreBlinker() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Looks the seek bar up lazily, because onStop drops the cached reference.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index gives an item, that the item is not a live stream, and, for type 1, that the device
     * has telephony. Each failure shows its own long toast; on success SetRingtoneService receives
     * the item, folder and type.
     */
    private void setRingtone(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused, with the type label built by getRingtoneTypeName,
                    // so the type must be 1, 2 or 4 here.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), 1).show();
                        return;
                    }
                    if (!this.hasTelephony() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The service gets the item itself plus the playlist folder and the type code
                    // as extras.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), 1).show();
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist (which can be the
     * same object), stores its name under PLAYLIST_MODE, and shows the message if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist current;
        if (this.audioService != null) {
            current = this.audioService.getPlaylist();
        } else {
            current = null;
        }
        if (current != null) {
            current.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the value is on disk before the toast appears.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The service applies the repeat mode through its own setRepeatMode. This screen's playlist is
     * updated too, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist; in every other case play shows.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. A null URI always gives false.
     */
    private boolean isTrackChanged(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Records the text even when the view cannot be found, so it still reaches the bundle in
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * If the menu item is not there yet, the request is kept in progressPending and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Clears progressPending as well, so a collapsed spinner is not reopened when the menu is
     * rebuilt.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Clears the loader state right away, then posts the dialog switch to the handler. The
     * progress dialog is removed, the strings are filled, the scroll is reset, and dialog 2 is
     * shown in that order.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo mediaResult) {
        this.metadataLoader = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than dismiss, discards dialog 3 so the next request
                    // builds a fresh one.
                    Radio250307.this.removeDialog(3);
                    Radio250307.this.fillTrackInfo(audioItem, mediaResult);
                    Radio250307.this.trackInfoScrollY = 0;
                    Radio250307.this.showingTrackInfo = true;
                    Radio250307.this.showDialog(2);
                    Radio250307.this.isTrackChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, and then runs any
     * pending auto-play. It is a no-op before onCreate has found the RecyclerView.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created on the first call only; later calls just swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio250307));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // "listIndex" is written by savePreferences as the first fully visible row and
            // defaults to 0.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only once both the playlist and the service exist; otherwise the flags
        // stay set for the player connection to handle.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat choices, separate from the
     * activity-private getPreferences(0) file used for list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers this screen's playlist, then the service's mode, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the list position and, when there is a playlist, its player state name and current
     * index in the activity-private preferences. Nothing is written before the layout manager
     * exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when the list is empty; position 0 is
            // saved instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * is the same playlist. Most UI updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Shows the service's state only when it is playing this screen's playlist. The title is set
     * only when no title view is cached, which is the state after playTrack or onStop drops it.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop, which then keeps itself going while
                // playback continues.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file. maxAge is passed as
     * MAX_AGE_MILLISECS; onCreate and onRestart use 86400000 ms (one day), and onCreate uses 0
     * when track info is being shown or restored.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.action.LOAD", null, this, Radio250307_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio250307_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist is handed over through the static setLastPlaylist slot rather than the intent,
     * and the slot is filled before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.action.SAVE", null, this, Radio250307_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio250307_playlist.json");
        Radio250307_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result.
     * An empty playlist with the same folder, id and modes is placed in the shared slot first, and
     * the refresh spinner is shown until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio250307_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio250307/radio_playlist_480537_260045_250307";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id the non-expandable path in onCreate uses.
        builder.id = this.getClass().getName();
        Radio250307_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250307_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250307_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250307_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250307_track_types);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio250307_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Makes track n current and, only when the adapter has an item at n and the service is bound,
     * sends it to the service with a play intent. recyclerView must already exist.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setCacheEnabled(false);
            // The play intent carries TRACK_INDEX, and the same intent is reused for bindService
            // when no binding exists yet.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi fetch and set the
            // now-playing text again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * Negative positions are ignored, so a click that has no adapter position starts nothing.
     */
    @Override
    public final void onTrackSelected(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id selects the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the track index, and onContextItemSelected decodes
     * both. Ringtone also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio250307_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio250307.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now granted
     * and a request is stored, the flow continues with the storage permission; otherwise the
     * stored request is dropped. The base class always sees the result afterwards.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service only while it is
     * bound; prev and next move the service when it plays this playlist and otherwise just move
     * this screen's current index.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist. Unlike
                    // playTrack, nothing is checked against the adapter and nothing is bound.
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, only the local index moves and the
                // list is redrawn. No playback starts.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A toggle: SEQUENTIAL becomes SHUFFLE, and every other mode becomes SEQUENTIAL.
                if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist
                // or repeat mode counts as OFF, so the first press turns on single-track repeat.
                final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles row-menu choices. Group 6 opens the info flow, groups 1 to 3 start the ringtone
     * permission chain, group 4 shares, and groups 11 to 19 drive cache and playback actions.
     * Unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Rows put their track index in the item id, so -1 is passed straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // Storing the item before showDialog(3) is what lets onPrepareDialog choose
                    // and start the right metadata task.
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean updated = false;
        menuGroups:
        switch (groupId) {
            // Each ringtone-type group first needs WRITE_SETTINGS and then storage permission.
            // Group numbers 1 to 3 double as the request codes mapped later to types 1, 2 and 4.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            final String nowPlaying = this.buildNowPlayingText(selected);
                            // When the built text is empty, the listening_to text with the app
                            // name is shared instead.
                            final String text = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, AppStrings.getAppName(this, this.appNameResId)) : nowPlaying;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            default: {
                // Groups 11 to 19 are handled by this inner switch. "break menuGroups" leaves both
                // switches and returns true, while a plain break (in case 11 and in cases 14 and
                // 15) leaves only the inner switch and reaches the analytics lines below.
                switch (groupId) {
                    case 11:
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                // Two separate codes from RequestCodes.next keep the play and load
                                // PendingIntents apart.
                                final int requestCode = RequestCodes.next();
                                final Playlist currentPlaylist = this.playlist;
                                final String title = selected.title;
                                final Intent playIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio250307_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                                }
                                final Intent loadIntent = Radio250307_PlaylistManager.buildLoadIntent(this, "Radio250307_playlist.json");
                                // The load request travels as a PendingIntent inside the play
                                // intent, and the play intent itself becomes the PendingIntent
                                // handed to the cache service for after the download.
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY true and
                                    // the PendingIntent attached.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(selected.uri, false, true, service);
                                        break;
                                    }
                                    final Intent downloadIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                return true;
                            }
                        }
                        break menuGroups;
                    // Plain download without auto-play, allowed only for cacheable items that are
                    // not live streams.
                    case 12:
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selected.uri);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    // Cancelling needs the bound cache service. Without it, the choice is consumed
                    // and nothing happens.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break menuGroups;
                    // Both groups start the chosen track through playTrack.
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        break;
                    // Pause here acts only when the service is on this playlist and the chosen row
                    // is its current index, so another playlist's playback is never touched. The
                    // stop group below follows the same rule.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setCacheEnabled(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setCacheEnabled(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    // Resets saved progress. For the current track of the service's playlist it
                    // also resets the player position. For any other row only the cache record is
                    // reset, and only while the cache service is bound. The list is redrawn when
                    // something changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setCacheEnabled(false);
                                this.audioService.resetPosition();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                updated = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                updated = true;
                            }
                            if (updated) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    // Deletes the cached copy directly, or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteDownload(selected.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    // Groups this class does not define go to the base class.
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    /**
     * Builds the screen in order: controls, list, saved state, intent extras, playlist, then
     * volume stream, ad, rotation and colors. The playlist step either asks the manager, builds it
     * locally, or only reflects work the manager is already doing.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio250307_activity_title);
        // The controls stub is swapped for radio_controls and inflated. If inflation returns null,
        // the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // R.id.recycler must exist in the layout: playTrack, onClick and AudioServiceReceiver call
        // getAdapter on it with no null test.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppStrings.getAppNameRes(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A pending info request counts as restoring track info even when the dialog itself
            // was not showing.
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1, meaning no auto-play, is used when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Sends a new load or build only when the manager is not already loading.
        if (!Radio250307_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio250307_track_types, R.array.Radio250307_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The maximum age is one day (86400000 ms) normally and 0 when the info dialog is
                // showing or being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays with the same folder and id that refreshPlaylist uses, and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio250307/radio_playlist_480537_260045_250307";
                final Playlist.PlaylistBuilder filled = builder.addTracks(this, R.array.Radio250307_track_files, R.array.Radio250307_track_titles, R.array.Radio250307_track_descriptions, R.array.Radio250307_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = this.getClass().getName();
                this.playlist = filled.build();
                this.updateAdapter();
            }
        } else {
            // The manager is busy, so no request is sent. On a fresh start the expandable and
            // refresh flags are computed here; a restored bundle keeps the saved values.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio250307_track_types, R.array.Radio250307_track_files);
            }
            if (Radio250307_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the two dialogs this class owns. Both are filled later in onPrepareDialog, which runs
     * before every showing.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the dialog by OK or by cancel clears the flag, so recreation
                        // does not reopen it.
                        Radio250307.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio250307.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Indeterminate progress shown while a metadata task runs. Its cancel listener
                // stops the task.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // The task is cancelled with interruption, and the state is cleared so a
                        // late result is not mistaken for a current request. removeDialog forces a
                        // fresh dialog next time.
                        if (Radio250307.this.metadataLoader != null) {
                            Radio250307.this.metadataLoader.cancel(true);
                            Radio250307.this.metadataLoader = null;
                            Radio250307.this.pendingTrackItem = null;
                            Radio250307.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * Inflates the options menu, pins the share action when sharing is on, and keeps the refresh
     * item only when refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A progress request made before the menu existed is replayed now that refreshItem is set.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task before the activity goes away, so no result reaches a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataLoader != null) {
            this.metadataLoader.cancel(true);
            this.metadataLoader = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu dispatch. Entries that set handled to true return true; the rest fall through to the
     * base class, including the shuffle entries after their mode change.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the refresh replaces the playlist, and
                // updateAdapter scrolls back to it.
                this.savePreferences();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    // Repeat entries act only with a playlist; otherwise the base class gets the
                    // item.
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's now-playing text, unless it is the no_track string, and
                // adds the URI for remote items. Without a current service track, the playlist's
                // current item is described instead.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Falls back to the listening_to text with the app name when nothing could be
                // built.
                final String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, AppStrings.getAppName(this, this.appNameResId)) : nowPlaying;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the base class also sees this item after the mode
                // change.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written every time the screen leaves the
        // foreground.
        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Runs before dialogs 2 and 3 are shown. For 2 it fills the rows from the stored strings; for
     * 3 it starts the metadata task that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Each of the five sections shows its heading, divider and text only when its string
            // is non-empty; otherwise all three are GONE. A null or empty title shows
            // track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio250307.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (n == 3) {
            // Chooses the loader. Live streams use ShoutcastInfoTask or an immediate empty result,
            // assets are read through an AssetFileDescriptor, and anything else goes to
            // StreamInfoTask with the URI.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isTrackChanged(item.uri)) {
                        this.pendingTrackItem = item;
                        final Radio250307StreamInfoListener streamInfoListener = new Radio250307StreamInfoListener(this, item);
                        final ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(streamInfoListener);
                        this.metadataLoader = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A live stream whose URI equals lastBadHtml skips the network query and shows
                    // the plain result at once.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final Radio250307TrackInfoListener trackInfoListener = new Radio250307TrackInfoListener(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.metadataLoader = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio250307/radio_playlist_480537_260045_250307";
                        // An asset path is the folder plus the URI, such as "folder/x.mp3", or the
                        // URI alone when the folder is null or empty.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataLoader = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio250307TrackInfoFailure(this, item));
                        }
                        return;
                    }
                }
                final StreamInfoTask metadataFetchTask = new StreamInfoTask(trackInfoListener);
                this.metadataLoader = metadataFetchTask;
                metadataFetchTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, for example after recreation lost it, a runnable reports the
            // missing item through the handler.
            if (this.handler != null) {
                this.handler.post(new Radio250307TrackInfoMissing(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 set the pending item as ringtone, notification or alarm (types 1,
     * 2, 4) when the first result is 0 (PERMISSION_GRANTED). Other codes go to the base class, and
     * the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] permissions, final int[] grantResults) {
        switch (n) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Coming back to an expandable playlist: if the manager last expanded it, it is expanded
     * again; if it was saved, it is reloaded with a one-day maximum age. Other states change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus playlistStatus = Radio250307_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending info item, lastBadHtml, dialog flag and
     * scroll, the six info strings, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise the
        // bundle keeps no offset and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded by a flag or a
     * null field, so a repeated onStart does not bind or register twice. The UI is refreshed at
     * the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart during a slow bind does
        // not start another.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            // The START action carries PLAYER_TYPE 3, the same value every command from this
            // screen sends.
            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // The audio receiver gets state, now-playing text, position, track and error
            // broadcasts. Each filter carries the DEFAULT category.
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Updates at once if the service is already bound from an earlier start.
        this.updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache task, unbinds both services, unregisters the receivers, stops blinking,
     * and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is already saving avoids queueing a second write of
        // the same file.
        if (this.playlistExpandable && !Radio250307_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The time view is forced visible, because the blink may have been stopped in its hidden
        // half.
        if (this.blinker != null) this.blinker.stop();
        if (this.timeCurrentView != null) this.timeCurrentView.setVisibility(View.VISIBLE);
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch color other than -1 becomes the controls' background. The second value goes to
     * applyToolbarTheme, where -1 means the text color comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. Loaded and expanded playlists replace this screen's
     * playlist and may be pushed to the service; a failed load triggers a full expand; an
     * expanding error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean syncService = false;
            if ("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision to push to the service is made before this.playlist is replaced. It
                // is true when the service has no playlist or has the same playlist as the old
                // one.
                if (Radio250307.this.audioService != null
                        && (Radio250307.this.audioService.getPlaylist() == null || Radio250307.this.audioService.getPlaylist().isSamePlaylist(Radio250307.this.playlist))) {
                    syncService = true;
                }
                // Repeat is reset to the default, while shuffle keeps the mode read from the old
                // playlist before it is replaced.
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio250307.this.getPlaylistShuffleMode();
                final Playlist loaded = Radio250307_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Radio250307.this.playlist = loaded;
                    Radio250307.this.playlist.repeatMode = repeatMode;
                    Radio250307.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track into the new playlist
                    // before the list is rebound.
                    Radio250307.this.syncPlaylist(Radio250307.this.playlist);
                    Radio250307.this.updateAdapter();
                    // The loaded playlist, now carrying the screen's modes and index, is written
                    // back through the manager.
                    Radio250307.this.savePlaylist();
                    if (syncService) {
                        Radio250307.this.audioService.setPlaylist(Radio250307.this.playlist);
                        Radio250307.this.audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    Radio250307.this.updateNowPlayingUi();
                    if (Radio250307.this.audioService != null && Radio250307.this.isPlayingCurrentPlaylist()
                            && Radio250307.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio250307.this.startBlinker();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            // If no saved playlist could be loaded, it is rebuilt from the resource arrays.
            if ("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio250307.this.refreshPlaylist();
                return;
            }
            // Same handling as a load, without the save, since refreshPlaylist asked the manager
            // to save after expanding. The spinner is hidden even when no playlist came back.
            if ("net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio250307.this.audioService != null
                        && (Radio250307.this.audioService.getPlaylist() == null || Radio250307.this.audioService.getPlaylist().isSamePlaylist(Radio250307.this.playlist))) {
                    syncService = true;
                }
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio250307.this.getPlaylistShuffleMode();
                final Playlist expanded = Radio250307_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    Radio250307.this.playlist = expanded;
                    Radio250307.this.playlist.repeatMode = repeatMode;
                    Radio250307.this.playlist.shuffleMode = shuffleMode;
                    Radio250307.this.syncPlaylist(Radio250307.this.playlist);
                    Radio250307.this.updateAdapter();
                    if (syncService) {
                        Radio250307.this.audioService.setPlaylist(Radio250307.this.playlist);
                        Radio250307.this.audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                Radio250307.this.hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts that carry a status are read. PlaylistStatus.valueOf throws
            // IllegalArgumentException for an unknown name, and only ERROR_EXPANDING changes the
            // UI.
            if (!"net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio250307.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, ignoring all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio250307.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws for any other
                // value and for null.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // A new track is starting: show its text and the pause button, stop blinking,
                    // and zero the seek bar and time.
                    case Preparing: {
                        if (Radio250307.this.audioService != null) {
                            Radio250307.this.setTrackTitle(Radio250307.this.audioService.getNowPlayingText());
                        }
                        Radio250307.this.updatePlayPauseVisibility(true);
                        Radio250307.this.restoreBlinker();
                        if (Radio250307.this.seekBar != null) {
                            Radio250307.this.seekBar.setProgress(0);
                        }
                        Radio250307.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped: reset position, show play, and blank the title unless it
                        // already reads no_track.
                        Radio250307.this.resetSeekBar();
                        Radio250307.this.updatePlayPauseVisibility(false);
                        Radio250307.this.restoreBlinker();
                        if (Radio250307.this.statusText != null && !Radio250307.this.statusText.equals(Radio250307.this.getString(R.string.no_track))) {
                            Radio250307.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        Radio250307.this.updateNowPlayingUi();
                        Radio250307.this.updatePlayPauseVisibility(true);
                        Radio250307.this.restoreBlinker();
                        break;
                    }
                    // Paused: show play and start blinking the time.
                    case Paused: {
                        Radio250307.this.updatePlayPauseVisibility(false);
                        Radio250307.this.startBlinker();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list, because row contents depend on playback
                // state.
                final RecyclerView.Adapter adapter = Radio250307.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio250307.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing, which shows "0:00".
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    Radio250307.this.seekBar.setProgress(position);
                    Radio250307.this.setTimeText(formatTime(position));
                    return;
                }
                isTimeDisplayEnabled();
                final int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                Radio250307.this.setTimeText(formatTime(position));
                return;
            }
            if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text blanks the
                // title instead, unless the title currently reads no_track.
                if (text != null && text.length() != 0) {
                    if (Radio250307.this.audioService != null && Radio250307.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio250307.this.statusText != null
                            && !Radio250307.this.statusText.equals(Radio250307.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio250307.this.getString(R.string.no_track);
                }
                Radio250307.this.setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts change anything here: their message, when present, replaces
            // the title.
            if (!"net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio250307.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback, and returns whether any record changed so the list can be redrawn. The
     * loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Radio250307 host;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = host.playlist;
            boolean changed = false;
            if (playlist != null && host.audioCacheService != null) {
                // storageAvailable comes from NetworkUtils.isConnected(), so a record counts as
                // present only when that is true and the file exists. downloadAllowed comes from
                // isUnmetered().
                final boolean storageAvailable = NetworkUtils.isConnected();
                final boolean downloadAllowed = NetworkUtils.isUnmetered();
                if (host.audioService != null) {
                    // Items are compared with the service's current item only when the service
                    // holds this playlist; otherwise AudioItem.empty() is used as the comparison
                    // target.
                    final boolean isCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (host.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // Record says downloaded but the file is missing or
                                // storageAvailable is false: the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && host.isCachedFileAvailable(cacheItem.fileName))) {
                                        host.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // A queued record starts downloading only over an unmetered
                                // connection and only for cacheable, non-live items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; playback states are
                    // left as they are.
                    final int count = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (host.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // A downloaded record whose file is still there is skipped, so
                                // only real corrections set changed.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                final AudioCacheService audioCacheService = host.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task finished uncancelled, something changed, and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!this.isCancelled() && result && host.recyclerView != null) {
                final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
