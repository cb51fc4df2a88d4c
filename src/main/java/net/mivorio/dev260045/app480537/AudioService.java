package net.mivorio.dev260045.app480537;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists, one track at a time, in a MediaPlayer. The screens bind to it (the
 * START intent, whose PLAYER_TYPE it takes) to read its state, and start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions; it tells them what it does with local broadcasts. An asset is played through its file
 * descriptor, a track downloaded to the cache from its file while the cache is enabled, anything
 * else from its URL. While a track is loaded it shows an ongoing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "net.mivorio.dev260045.app480537.audio.action.PLAY";
    static final String ACTION_PAUSE = "net.mivorio.dev260045.app480537.audio.action.PAUSE";
    static final String ACTION_STOP = "net.mivorio.dev260045.app480537.audio.action.STOP";
    static final String ACTION_NEXT = "net.mivorio.dev260045.app480537.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "net.mivorio.dev260045.app480537.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app480537.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app480537.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "net.mivorio.dev260045.app480537.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app480537.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "net.mivorio.dev260045.app480537.broadcast.ERROR";

    /** The cache file every screen selects in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Created in onCreate on API 26 and above. Earlier versions ignore the id.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlist a playlist manager last loaded, kept for a PLAY intent that names its id (a
     * download that finished after its screen was closed).
     */
    static Playlist managedPlaylist;

    /** Which kind of player drives the service (the screens set 3); sent with each state. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    /**
     * On by default, so a downloaded track plays from its file until setCacheEnabled(false).
     */
    private boolean cacheEnabled = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only while a playlist load is awaited, and only one wait at a time.
     */
    private BroadcastReceiver loadReceiver;

    /** A playlist manager has loaded a playlist (it broadcasts PLAYLIST_LOADED next). */
    static void onPlaylistLoaded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    /** A playlist manager has expanded the given playlist into a new one: it is let go. */
    static void onPlaylistExpanded(Playlist playlist) {
        // Only this very instance is dropped. Another playlist with the same id stays.
        if (managedPlaylist == playlist) {
            managedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from API 26, and this one must exist before startForeground posts to it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent without the extra keeps the current type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // When next reports no further track, the current track is left as it is.
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    prepareCurrent();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                // An empty playlist has no track to step back to.
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    prepareCurrent();
                }
            }
        }
        // The system does not recreate the service after killing it unless intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Drops a wait for a playlist load that never arrived.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        super.onDestroy();
    }

    /**
     * Plays the intent's track of the current playlist, or resumes it when it is the paused one. An
     * intent naming another playlist plays the one its manager loaded, and when there is none yet,
     * has the manager load it and plays once it is loaded.
     */
    private void play(final Intent intent) {
        final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only an intent naming a playlist other than the current one switches playlists.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            if (managedPlaylist != null && id.equals(managedPlaylist.id)) {
                playlist = managedPlaylist;
            } else {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                // While one load is awaited, further PLAY intents for another playlist are
                // dropped.
                if (loadIntent != null && prefix != null && loadReceiver == null) {
                    loadReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent broadcast) {
                            // One-shot: unregistered on the first PLAYLIST_LOADED, whichever
                            // playlist it reports.
                            broadcastManager.unregisterReceiver(this);
                            loadReceiver = null;
                            // The broadcast may be for another playlist. Only when the manager now
                            // holds the requested id does play run again, this time taking the
                            // managed playlist.
                            if (managedPlaylist != null && id.equals(managedPlaylist.id)) {
                                play(intent);
                            }
                        }
                    };
                    // The action is the manager's prefix plus broadcast.PLAYLIST_LOADED. Prefix
                    // "a." listens for "a.broadcast.PLAYLIST_LOADED".
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Registered before the send so a load that finishes at once is not missed.
                    broadcastManager.registerReceiver(loadReceiver, filter);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
                // Nothing plays now. The receiver calls play again once the playlist is loaded.
                return;
            }
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Without the extra, the playlist's current track. An out-of-range index falls back to the
        // first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Compared by type, uri and title, so another instance of the paused item resumes rather
        // than restarting.
        if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    /** Loads the playlist's current track into a new player, which starts once prepared. */
    private void prepareCurrent() {
        // Each track gets a new player, and the old one is released first so only one holds the
        // audio.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running with the screen off. It needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The state and track broadcasts go out before the data source is set, so a failing
        // setDataSource follows them with an error and Stopped.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            setDataSource(currentItem);
            // onPrepared starts playback, and onError handles a failure to prepare.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Reset for each track. Only the URL branch sets it.
        streaming = false;
        if (item.isAsset()) {
            String path = item.uri;
            // An asset's uri is relative to the playlist's folder: folder music and uri a.mp3 open
            // music/a.mp3.
            if (playlist.folder != null && !"".equals(playlist.folder)) {
                path = playlist.folder + "/" + path;
            }
            AssetFileDescriptor fd = getAssets().openFd(path);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The player no longer needs the descriptor once setDataSource has returned.
            fd.close();
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Plays from the downloaded file only while the cache is enabled and the shared cache file
        // is registered.
        if (cacheEnabled && cache != null && cache.isCached(item.uri)) {
            player.setDataSource(cache.getPath(item.uri));
        } else {
            player.setDataSource(item.uri);
            streaming = true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The track has ended: the playlist picks the next one by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the playlist the service stops, which also ends it.
        if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true keeps MediaPlayer from also calling onCompletion.
        return true;
    }

    private void fail() {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_error_playing, getNowPlayingText())));
        stop();
    }

    private void pause() {
        // Only a playing track pauses. A preparing one keeps preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the started service. A bound screen keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Tells the screens and the playlist, and shows the notification while a track is loaded. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the same state as the service.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Stopped) {
            // true removes the notification as well.
            stopForeground(true);
        } else {
            // Each state change posts the notification again with the current track's text.
            startForeground(R.id.audio_playing_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_audio_playing)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText())
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
    }

    /** Rewinds the current track to its start. */
    public void resetPosition() {
        // Seeking needs a prepared track. In Preparing or Stopped nothing happens.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(0);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    /** The playback position in milliseconds, or -1 when no track is playing or paused. */
    public int getPosition() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The loaded track's title (its uri when it has none), or the no_track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty or missing title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the loaded track is played from its URL rather than from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether a track downloaded to the cache is played from its file. */
    public void setCacheEnabled(boolean enabled) {
        // Read when a track is loaded, so it applies from the next track on.
        cacheEnabled = enabled;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
