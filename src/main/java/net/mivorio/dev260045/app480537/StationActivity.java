package net.mivorio.dev260045.app480537;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A station screen whose own class the first commit lacks (Radio106840, Radio106881, Radio106942
 * and the other missing screens). It opens, plays and shows track info the way Radio106835 does:
 * - it opens with its playlist listed: its playlist manager LOADs RadioNNNNNN_playlist.json when
 *   that is at most a day old, and otherwise EXPANDs the station's four track arrays and saves them;
 * - a tapped track plays through AudioService; play, pause, stop, previous and next go to the
 *   service, and the play/pause buttons, the now-playing text and the elapsed time follow it;
 * - "Track info" in a track's context menu (group 6) opens progress dialog 3, which looks the
 *   track up (a stream's Shoutcast status, an asset's or a file's tags) through the screen's own
 *   listener files; they fill the trackInfo* texts and open the info dialog 2.
 * A screen hands its resources and its playlist manager to the constructor, and its manager's
 * playlist and its listener files through the abstract methods.
 */
public abstract class StationActivity extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Manager extras are this prefix plus a key, e.g. MANAGER_EXTRA + "FILENAME". The manager must
     * read the same names.
     */
    private static final String MANAGER_EXTRA = "net.mivorio.dev260045.app480537.PlaylistManager.extra.";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app480537.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app480537.extra.PLAYER_TYPE";
    /**
     * The audio service's broadcast actions are this prefix plus STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED or ERROR.
     */
    private static final String BROADCAST = "net.mivorio.dev260045.app480537.broadcast.";

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private final int titleResId;
    private final int rowLayoutResId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int typesResId;
    private final String playlistFolder;
    private final String playlistFileName;
    private final Class<? extends IntentService> managerClass;
    private final String managerPrefix;

    // The info dialog's texts, which the screen's listener files fill.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 shows a listener's texts; onPrepareDialog refills the views only then.
     */
    boolean showingTrackInfo;
    /** A stream whose status page failed (codes -1 and -3): its info isn't looked up again. */
    volatile String lastBadHtml;

    /**
     * The item that dialog 3 is to look up. The context menu sets it, onPrepareDialog reads it,
     * and it is null again once a lookup ends.
     */
    private AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Null until dialog 2 is first created; updateTrackInfoViews and prepareTrackInfoDialog do
     * nothing before then.
     */
    private View trackInfoView;

    /**
     * Made along with the activity, so posted runnables run on the main thread, where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private Playlist playlist;
    private RecyclerView recyclerView;

    /**
     * filesResId, titlesResId, descriptionsResId and typesResId are the station's
     * RadioNNNNNN_track_* arrays; playlistFolder holds its assets; managerPrefix is its
     * manager's getActionPrefix().
     */
    protected StationActivity(int titleResId, int rowLayoutResId, int filesResId, int titlesResId,
                              int descriptionsResId, int typesResId, String playlistFolder,
                              String playlistFileName, Class<? extends IntentService> managerClass,
                              String managerPrefix) {
        this.titleResId = titleResId;
        this.rowLayoutResId = rowLayoutResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.typesResId = typesResId;
        this.playlistFolder = playlistFolder;
        this.playlistFileName = playlistFileName;
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
    }

    /** The playlist the screen's manager last loaded or expanded (its getCurrentPlaylist()). */
    protected abstract Playlist getManagerPlaylist();

    /** Gives the screen's manager the playlist to expand (its setCurrentPlaylist()). */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's Shoutcast listener for a stream's info. */
    protected abstract ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item);

    /** The screen's listener for an asset's or a file's tags. */
    protected abstract TrackInfoCallback trackInfoListener(AudioItem item);

    /** The screen's runnable that shows only the item's own texts (its asset can't be opened). */
    protected abstract Runnable showInfoRunnable(AudioItem item);

    /** The screen's runnable that says the info can't be had (there is no track to look up). */
    protected abstract Runnable toastRunnable();

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // If the playlist arrived before the service, it is shown again now that the service
            // can tell whether it plays it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            if (playlist != null) {
                showPlaylist(playlist);
            }
            updateNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioService is left set until onDestroy.
            serviceBound = false;
        }
    };

    /** Shows the elapsed time each second while the service plays this station. */
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the service plays another playlist or stops playing;
            // updateNowPlaying starts it again.
            if (isPlayingCurrentPlaylist()) {
                int position = audioService.getPosition();
                // A position of -1 means there is no position yet, so 0:00 is shown.
                setText(R.id.time_current, position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    // One tick per second; onStop removes the tick that is pending.
                    handler.postDelayed(timeUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleResId);

        // The controls are inflated first, because the buttons below do not exist until then.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        stub.inflate();
        for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, rowLayoutResId));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A saved playlist at most a day old is listed; PLAYLIST_NOT_LOADED has it expanded.
        Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFileName);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. The L makes it a long extra.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds only when not already bound; onStop unbinds, so each start binds once.
        if (!serviceBound) {
            Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            // Player type 3 is also put in playTrack's intents and in audioService.playerType.
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        // Paired with unregisterReceiver in onStop, so a stopped screen gets no broadcasts.
        broadcastManager.registerReceiver(audioReceiver, filter);

        filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // Brings the controls up to date on return, since broadcasts sent while the screen was
        // stopped were not received.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (serviceBound) {
            unbindService(audioConnection);
            // Cleared here as well, because unbinding does not call onServiceDisconnected.
            serviceBound = false;
        }
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        // Stops the elapsed-time ticks while the screen is not visible.
        handler.removeCallbacks(timeUpdater);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        clearTrackInfoState();
        audioService = null;
        super.onDestroy();
    }

    /** The list shows playlist, or the service's copy of it while the service plays it. */
    private void showPlaylist(Playlist playlist) {
        // When the service already plays the same playlist, its instance is listed, so the list
        // follows the service's current track.
        this.playlist = isPlayingCurrentPlaylist(playlist) ? audioService.getPlaylist() : playlist;
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(this.playlist);
    }

    /** Asks the screen's manager to build the playlist from the track arrays and save it. */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = playlistFolder;
        // The manager gets the empty playlist, holding only the asset folder, before EXPAND is
        // sent, so it is there when EXPAND runs.
        setManagerPlaylist(builder.build());
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesResId);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesResId);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFileName);
        // Saved so that a LOAD within a day finds it and no expanding is needed.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        return isPlayingCurrentPlaylist(playlist);
    }

    private boolean isPlayingCurrentPlaylist(Playlist playlist) {
        // isSamePlaylist, not instance identity, decides whether the service is playing this
        // station.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** The service is given this playlist and plays its track at position. */
    private void playTrack(int position) {
        if (playlist != null && audioService != null) {
            // The index is set before the playlist goes to the service; the intent repeats it as
            // TRACK_INDEX.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            startService(intent);
            // The rows are redrawn after the current index changed.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /** Takes the title, the time and the buttons from the service while it plays this station. */
    private void updateNowPlaying() {
        // Otherwise only the play button shows; the title and time keep what they had.
        if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack()) {
            setText(R.id.track_title, audioService.getNowPlayingText());
            handler.removeCallbacks(timeUpdater);
            // Removing first leaves at most one pending tick. run() shows the time now and
            // reschedules while playing.
            timeUpdater.run();
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            updatePlayPauseButtons(false);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions come from rows that are not tracks.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // No control acts before the service is bound and the playlist has arrived.
        if (audioService == null || playlist == null) {
            return;
        }
        if (id == R.id.play) {
            // A current index below 0 plays the first track.
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        } else if (id == R.id.pause) {
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (id == R.id.stop) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        } else if (isPlayingCurrentPlaylist()) {
            startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                    null, this, AudioService.class));
        } else {
            // Without the service playing this list, previous and next only move its current track.
            if (id == R.id.prev) {
                playlist.previous();
            } else {
                playlist.next(Playlist.AdvanceMode.MANUAL);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group is the action and the item id the list position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 6 is handled here; every other menu item goes to the superclass.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // A position with no item opens nothing but still counts as handled.
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (audioItem != null) {
            trackInfoItem = audioItem;
            // onPrepareDialog(3) starts the lookup for trackInfoItem, so the item must be set
            // first.
            showDialog(3);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept so updateTrackInfoViews and prepareTrackInfoDialog can reach the views. It
                // is inflated with no parent because the dialog gives it one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog leaves the
                                // texts alone until a listener sets it again.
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
                        // Cancelling the spinner stops and forgets the lookup. Removing dialog 3
                        // makes the next request build a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        clearTrackInfoState();
                        removeDialog(3);
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo) {
            updateTrackInfoViews();
        } else if (id == 3) {
            // The lookup ends in the screen's listener files, which open dialog 2.
            AudioItem item = trackInfoItem;
            if (item == null) {
                // With no item there is nothing to look up, so the screen's runnable reports it.
                handler.post(toastRunnable());
            } else if (item.type.isLiveStream()) {
                // A uri stored in lastBadHtml skips the query, and only the track's own texts are
                // shown.
                if (item.uri.equals(lastBadHtml)) {
                    showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener(item));
                    // Stored before execute so cancelling dialog 3 can stop it.
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener(item));
                try {
                    // openFd needs the full asset path: folder
                    // "Radio106851/radio_playlist_480537_260045_106851" and uri "a.mp3" give
                    // ".../a.mp3". trackInfoTask is set only after this succeeds.
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    trackInfoTask = assetTask;
                } catch (IOException e) {
                    e.printStackTrace();
                    // An asset that cannot be opened falls back to the item's own title and
                    // description.
                    handler.post(showInfoRunnable(item));
                }
            } else {
                // Anything that is neither a live stream nor an asset has its tags read from its
                // uri.
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener(item));
                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
            }
        }
    }

    /**
     * Shows a stream's Shoutcast status in dialog 2: its song under the track's title, and whether
     * it is online, its listeners and its bit rate. With no status (ShoutcastInfo.empty()) only the
     * track's own texts show.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The dialog work is posted to the handler, so it runs on the main thread whatever thread
        // calls this.
        clearTrackInfoState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String separator = System.getProperty("line.separator");
                // Compared with ==, so only the same object that empty() returns counts as no
                // status.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    // A song title goes two lines below the track title, e.g. "Morning Show", a
                    // blank line, then "Some Song".
                    trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + separator + separator + info.getSongTitle() : item.title;
                    // A status of 0 shows offline; any other value shows online.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                updateTrackInfoViews();
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /** The lookup has ended: its task and item are let go. */
    void clearTrackInfoState() {
        // Called when a lookup ends or is cancelled and on destroy. It does not cancel the task
        // itself.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            // Does nothing before dialog 2 is first created.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Puts the trackInfo* texts in the info dialog once it exists; a part with no text is hidden
     * with its heading and line. The listener files call it before showDialog(2), which (under
     * Robolectric) prepares the dialog only when it first creates it.
     */
    void updateTrackInfoViews() {
        // Unlike the other parts the title always shows; with no title it reads
        // track_has_no_title.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showPart(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showPart(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showPart(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showPart(int headingId, int lineId, int textId, String text) {
        // Null and "" both hide the heading, the line and the text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId);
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

    /** The controls take the toolbar's colour and its theme's text colour, as Radio106835's do. */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means there is no swatch colour, so the controls keep their background.
        if (color != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(color);
        }
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A theme id of 0 leaves the button and text colours unchanged.
        if (theme != 0) {
            int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            // Only play, pause and stop are tinted; previous and next keep their colour.
            for (int id : new int[] { R.id.play, R.id.pause, R.id.stop }) {
                ((ImageView) findViewById(id)).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            ((TextView) findViewById(R.id.track_title)).setTextColor(textColor);
            ((TextView) findViewById(R.id.time_current)).setTextColor(textColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered only between onStart and onStop.
     */
    private class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another station's playlist are not for this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE"));
                // Preparing counts as playing, so pause shows while the track is being prepared.
                updatePlayPauseButtons(state == AudioService.PlaybackState.Preparing
                        || state == AudioService.PlaybackState.Playing);
                if (state == AudioService.PlaybackState.Playing) {
                    updateNowPlaying();
                } else if (state == AudioService.PlaybackState.Stopped) {
                    setText(R.id.track_title, "");
                    setText(R.id.time_current, "0:00");
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track.
                setText(R.id.track_title, text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if ((BROADCAST + "ERROR").equals(action)) {
                setText(R.id.track_title, intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * Registered only between onStart and onStop, like the audio receiver.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED leads to EXPAND, whose PLAYLIST_EXPANDED broadcast comes back to
            // this receiver.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                showPlaylist(getManagerPlaylist());
            }
        }
    }
}
