/*
 * Shows a list of radio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds the services
 * and unregisters the receivers, so the live service links exist only between those two calls. The
 * playlist is built either from string-array resources or, when it is expandable, by
 * Radio250306_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field and
 * push it to the service through syncServicePlaylist. Playback commands go out as startService
 * intents built from the service's action getters, and the service's state broadcasts update the
 * buttons, title, time text and blink timer. Context menu entries lead to sharing, a track info
 * dialog filled by background tasks, and setting a track as ringtone, notification or alarm sound
 * after a two-step permission flow.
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
import android.text.TextUtils;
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
 * Acts as its own click listener for the play, pause and stop buttons and as both PlaylistAdapter
 * listeners; refreshAdapter passes this same instance for both callbacks when it creates the
 * adapter.
 */
public class Radio250306 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * -1 marks the value as unset; onCreate fills it once from AppStrings.getAppNameRes, and it is
	 * later passed to AppStrings.getAppName to build the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Holds the last toolbar color reported by onToolbarSwatchReady other than -1; that color is
	 * also painted behind the music controls.
	 */
	private int toolbarSwatch;

	private static boolean ready = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * pendingSoundType and pendingTrackIndex carry a sound request across the system settings
	 * screen and the permission dialog; -1 in either means nothing is pending. The type stored
	 * here is the menu group (1, 2 or 3), not the setAsSound type (1, 2 or 4).
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text passed to setTrackTitle; it is saved and restored with the instance state, and
	 * compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private Toast toast = null;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;

	private int iconColor = 0xDFFFFFFF;
	private int textColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set before each bindService call, so onStart does not start a second bind
	 * while the first connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which of the groups 1 to
	 * 4 onContextItemSelected acts on; only sharing starts enabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareVisible = true;

	/**
	 * State the blink runnable applies on its next tick; it is flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted here run on the UI thread; background task
	 * results and deferred dialog removals are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its fields and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view; captured in onSaveInstanceState while the dialog
	 * is showing and reapplied after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog; all of these are saved and restored with the instance
	 * state so a shown dialog survives recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Non-null while track info is being fetched; opening PROGRESS_DIALOG starts a fetch for it,
	 * and it is saved so the fetch restarts after recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose status request ended with code -1 or -3; isNewHtml returns
	 * false for it so no second request is made.
	 */
	volatile String lastHtml;
	/**
	 * Decides whether the playlist comes from the PlaylistManager service (load, expand, save) or
	 * straight from resources.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next service connection or adapter refresh starts track 0.
	 */
	private boolean startPlaybackPending;

	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is used once by whichever
	 * of onServiceConnected and refreshAdapter first has both a playlist and a service, then reset
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshSpinning records a spinner request made before the refresh menu item existed;
	 * needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is shown; both dialog buttons and cancelling clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private LoaderTask loaderTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Group ids 11 to 19 are handled by onContextItemSelected; onCreateTrackContextMenu itself
	 * adds only groups 1, 2, 3, 4 and 6.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_PLAY_DOWNLOADED = 11;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY_FILE = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_SET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

	/**
	 * Request code for the system write settings screen, kept apart from the permission request
	 * codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, sent as the maximum playlist file age with each LOAD
	 * request.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; //Once a day

	/**
	 * Links this screen to AudioService; on connect it syncs playlists and runs any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The reference taken from the binder may be null, which is why the following steps
			// check audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update controls...
			updatePlaybackUi();

			// onStop stops the blink timer, so reconnecting while this playlist is paused starts
			// it again.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// If the service has no tracks it receives this playlist; if it holds the same
			// playlist, this screen adopts the service's instance so the current index and state
			// match, and the adapter is pointed at it.
			if(playlist != null && audioService != null)
			{
				// Make sure service and UI/Activity are using the same playlist...
				final Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCacheEnabled(false);
				}
				else if(playlist.isSamePlaylist(currentPlaylist))
				{
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setCacheEnabled(false);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(playlistAdapter != null)
						playlistAdapter.setPlaylist(currentPlaylist);
				}

				// Auto-play only starts when the service is stopped, or paused on another
				// playlist. Example: AutoPlayTrack 2 while the service is paused on this playlist
				// plays nothing and just resets autoPlayTrack to -1. The return skips the
				// startPlaybackPending branch.
				if(autoPlayTrack >= 0)
				{
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
					return;
				}
				else if(startPlaybackPending)
				{
					// Unlike the same branch in refreshAdapter, this plays track 0 without
					// checking the service state.
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Links this screen to AudioCacheService; on connect the cache file is selected and then this
	 * screen's own cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio250306_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The loader task is dropped together with the cache link.
			loaderTask = null;
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick applies blinkVisible and then flips it, so the time text alternates between
		// shown and hidden at the BlinkTimer's rate.
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service position and reposts itself every 1000
	 * ms only while the service is playing, so it ends on its own once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService == null) return;

			if(seekBar != null)
			{
				int seekPosition = audioService.getPosition();
				// A position of -1 means none is known; the seek bar still receives it and the
				// time text shows "0:00".
				if(seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
				return;
			}

			// Without a seek bar, only the time text is updated and the repost goes through
			// currentTimeView.
			int seekPosition = audioService.getPosition();
			if(seekPosition != -1)
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			else
				setCurrentTimeText("0:00");
			if(audioService.isPlaying())
				currentTimeView.postDelayed(progressUpdater, 1000);
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250306_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Dispatches taps by view id; each branch returns, so one tap causes one action.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null) return;

		int id = v.getId();

		if(id == R.id.play)
		{
	        if(null != audioService)
	        {
	        	// Hands this playlist to the service before starting play, and asks for the
	        	// playlist's current index, or 0 when there is no playlist.
	        	audioService.setPlaylist(playlist);
	        	audioService.playerType = 3;
		        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", currentTrack);
	            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
	            startService(intent);

	        	getEventName();
	        	getActivityTitleForAnalytics();
	        }
	        return;
		} 
		
		if(id == R.id.pause)
		{
	        if(null != audioService)
	        {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        }
	        return;
		} 
		
		if(id == R.id.stop)
		{
	        if(null != audioService)
	        {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
	        return;
		} 
		
		// When the service plays this playlist it moves to the previous track itself; otherwise
		// only the local playlist index moves and the list redraws, with no playback started.
		if(id == R.id.prev)
		{
			if(isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} 
			else
			{
				if(playlist != null)
					{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			}
			return;
		} 
		
		// Same split as the previous-track branch: the service skips when it plays this playlist,
		// otherwise only the local index advances in MANUAL mode.
		if(id == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} 
			else
			{
				if(playlist != null)
					{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			}
			return;
		} 
		
		// Toggles between SEQUENTIAL and SHUFFLE from the effective mode getPlaylistMode reports,
		// and shows a toast naming the new state.
		if(id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getPlaylistMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		} 
		
		if(id == R.id.indicator_repeat)
		{
			// repeatMode starts from the playlist's, so each tap selects the next one.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF; setRepeatMode also stores
			// the choice in the player preferences.
			switch(repeatMode)
			{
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
			
			return;
		} 
	}

	@Override
	public void onTrackSelected(int index)
	{
		// A negative index, such as a row with no adapter position, is ignored.
		if(index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the list index and its group id selects the action, which is
	 * how onContextItemSelected reads them back. The track info entry (group 6) is added only when
	 * the item exists, and the ringtone entry also needs a phone service.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int listIndex)
	{
		if(playlist == null || !playlist.isValidIndex(listIndex)) return;
		AudioItem audioItem = playlist.getItem(listIndex);
		if(audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(ringtoneMenuEnabled && hasPhoneService()) menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		if(notificationMenuEnabled) menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		if(alarmMenuEnabled) menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		if(shareMenuEnabled) menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate comes first because the content view and toolbar must exist before any
		// findViewById below.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250306_activity_title);

		// The controls layout is inflated from its stub before the buttons are looked up, since
		// the play, pause and stop views live in radio_controls; an inflated id of -1 lets the
		// inflated root keep its own id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);
		
		// Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list rows do not change the RecyclerView's own size, so fixed size is declared.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1) themeColor = AppStrings.getAppNameRes(this);
        
		boolean trackInfoPending = false;
		// trackInfoPending becomes true when the dialog was showing or a fetch was in progress; it
		// then makes the playlist load use a maximum age of 0 instead of one day.
		if(savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);
	        refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = this.getIntent();
		if(intent != null)
		{
			// A missing extra gives -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		
		// If the PlaylistManager is already loading or expanding, for instance across a
		// recreation, nothing is requested here and the playlist arrives through its broadcast;
		// otherwise an expandable playlist is requested from the saved file and a fixed one is
		// built from the four parallel resource arrays.
		if(!Radio250306_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio250306_track_types, R.array.Radio250306_track_files);
			if(playlistExpandable)
			{
				//GET EXTERNAL PLAYLIST
				needRefreshAction = true;
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DEFAULT_MAX_PLAYLIST_AGE : 0);
			}
			else
			{
				//GET INTERNAL PLAYLIST
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The folder is later joined with an item's URI to open asset files, as
				// onPrepareDialog does.
				builder.folder = "Radio250306/radio_playlist_480537_260045_250306";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio250306_track_files, R.array.Radio250306_track_titles, R.array.Radio250306_track_descriptions, R.array.Radio250306_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same id refreshPlaylist gives its builder.
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the expandable flag is still computed so
			// the refresh action appears in the menu.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio250306_track_types, R.array.Radio250306_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if(Radio250306_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// The hardware volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdHelper.loadContentAd(this, adHolder);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// rotation stays -1 when no default display is returned.
		if(display != null) rotation = display.getRotation();

		// -1 tells applyToolbarColors to take the icon color from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	/**
	 * Builds the managed dialogs once; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case TRACK_INFO_DIALOG:
			LayoutInflater infoFactory;
			infoFactory = LayoutInflater.from(this);
			// The view is kept in a field because onPrepareDialog and onSaveInstanceState work on
			// it directly.
			this.trackInfoView = infoFactory.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag on OK or cancel keeps a closed dialog from being
							// saved and reopened after recreation.
							Radio250306.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Radio250306.this.showingTrackInfo = false;
						}
					})
					.create();
		case PROGRESS_DIALOG:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog builds a fresh one and onPrepareDialog starts a new fetch.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog and on dialog restoration, so the dialog always reflects the
	 * current track info fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
        switch(id)
        {
        case TRACK_INFO_DIALOG:
        {
	        // Nothing is filled unless the dialog is meant to be showing and its view exists.
	        if(!this.showingTrackInfo || this.trackInfoView == null) return;
	        
			TextView labelView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if(labelView != null)
			{
				String title = this.trackInfoTitle;
				// An empty or null title falls back to the track_has_no_title string.
				if(title == null || title.length() == 0) title = getString(R.string.track_has_no_title);
				labelView.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View divider = trackInfoView.findViewById(R.id.artist_line);
			TextView view = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider line and text are shown or hidden together. Example:
			// trackInfoArtist "" hides all three artist views, while "Band" shows them with "Band"
			// as the text.
			if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(view != null)
				{
					view.setText(this.trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(divider != null) divider.setVisibility(View.GONE);
				if(view != null) view.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			view = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(view != null)
				{
					view.setText(this.trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(divider != null) divider.setVisibility(View.GONE);
				if(view != null) view.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			view = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(view != null)
				{
					view.setText(this.trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(divider != null) divider.setVisibility(View.GONE);
				if(view != null) view.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(view != null)
				{
					view.setText(this.trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(divider != null) divider.setVisibility(View.GONE);
				if(view != null) view.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);
			view = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
			{
				if(heading != null) heading.setVisibility(View.VISIBLE);
				if(divider != null) divider.setVisibility(View.VISIBLE);
				if(view != null)
				{
					view.setText(this.trackInfoDescription);
					view.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null)
					{
						// The saved scroll offset is applied in a posted runnable, after the
						// description text has been laid out.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if(heading != null) heading.setVisibility(View.GONE);
				if(divider != null) divider.setVisibility(View.GONE);
				if(view != null) view.setVisibility(View.GONE);
			}
			break;
        }
        
        // The fetch is started here rather than where the menu item is handled, so a dialog
        // restored after recreation with a saved trackInfoItem fetches again.
        case PROGRESS_DIALOG:
        {
        	if(this.trackInfoItem == null)
        	{
    			// With no item to fetch, the progress dialog is removed in a posted runnable,
    			// after the prepare step has returned.
    			if (handler != null)
    			{
    				handler.post(new Runnable()
    				{
    					public void run()
    					{
							removeDialog(PROGRESS_DIALOG);
    					}
    				});
    			}
        	}
        	else
        	{
	    		final AudioItem item = this.trackInfoItem;
	        	// Live streams get a status page request unless the URL equals lastHtml, in which
	        	// case the dialog opens at once with empty info.
	        	if(item.type.isLiveStream())
	        	{
	        		if(isNewHtml(item.uri))
	        		{
	        			trackInfoItem = item;
	        			ShoutcastInfoHandler infoHandler = new ShoutcastInfoHandler(item);
	        			ShoutcastInfoTask task = new ShoutcastInfoTask(infoHandler);
	        			trackInfoTask = task;
	        			task.execute(new String[]{ item.uri });
	        		}
	        		else showTrackInfo(item, ShoutcastInfo.empty());
                } 
	    		else
	        	{
	    			trackInfoItem = item;
	    			TrackInfoHandler infoHandler = new TrackInfoHandler(item);
	    			
	    			// Asset items are opened from the APK assets under the playlist folder.
	    			// Example: folder "Radio250306/radio_playlist_480537_260045_250306" with URI
	    			// "a.mp3" opens "Radio250306/radio_playlist_480537_260045_250306/a.mp3".
	    			if(item.isAsset())
    				{
		    			AssetInfoTask task = new AssetInfoTask(infoHandler);
		    			trackInfoTask = task;
		    			try
						{
			    			String uri = item.uri;
	    					String folder = playlist != null ? playlist.folder : "Radio250306/radio_playlist_480537_260045_250306";
		    				if(folder != null && !"".equals(folder))
		    					uri = folder + "/" + uri;
		    				AssetFileDescriptor afd = getAssets().openFd(uri);
			    			task.execute(new AssetFileDescriptor[]{ afd });
						} catch(IOException e1)
						{
							// When the asset cannot be opened, the fetch state is cleared and the
							// dialog still opens with the item's own title and description.
							e1.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
			    			if (handler != null)
			    			{
			    				handler.post(new Runnable()
			    				{
			    					public void run()
			    					{
										showTrackInfo(item, ShoutcastInfo.empty());
			    					}
			    				});
			    			}
						}
    				}
	    			else
	    			{
		    			// Any other item has its info read from its URI by a stream task.
		    			StreamInfoTask task = new StreamInfoTask(infoHandler);
		    			trackInfoTask = task;
		    			task.execute(new String[]{ item.uri });
	    			}
        		}
    		}
        	break;
        }	
        }
		
	}

	/**
	 * The share item is pinned to the toolbar when shareVisible is set and removed otherwise; the
	 * refresh item is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.radio_list_options_menu, menu);

	    if(shareVisible)
	    {
		    MenuItem shareMenuItem = menu.findItem(R.id.share);
		    if(shareMenuItem != null)
		    {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
		    }
	    }
	    else menu.removeItem(R.id.share);
	    
		if(needRefreshAction)
		{
			// A spin requested before the menu existed is started now that the refresh item has
			// been found.
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshSpinning)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class builds the rest of the menu, with pruning by show-as-action turned off.
		return super.onCreateOptionsMenu(mi, menu, false /*pruneByShowAsAction*/);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			// Share text priority: the service's now-playing text (unless it equals the no_track
			// string) plus the URI of a remote current item; else the local playlist's current
			// item; else the app name. Example: now-playing "Song" with a remote item gives the
			// listening_to text for "Song", then a space and the item URI.
			case R.id.share:
				String shareText = "";

				if(audioService == null || !audioService.hasCurrentTrack())
				{
					if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = buildListeningText(audioItem);
					}
				}
				else
				{
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isRemote())
					{
						if(shareText.length() > 0) shareText += " ";
						shareText += audioItem.uri;
					}
				}
				if(shareText.length() == 0)
				{
					String listenTo = AppStrings.getAppName(this, themeColor);
					shareText = getString(R.string.listening_to, listenTo);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				
				handled = true;
				break;
				
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.stop:
		        if(null != audioService)
		        {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        }
		        handled = true;
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// The list position and playback state are saved before the playlist is expanded
				// again.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * The item id is the list index set in onCreateTrackContextMenu; -1 means the item did not
	 * come from that menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if(index == -1) return super.onContextItemSelected(item);
		
		switch(item.getGroupId())
		{
			// Groups 1 to 3 first need the write settings permission on API 23 and up, then the
			// storage permission; both are handled by the request methods, which store the pending
			// request.
			case 1:
				if(ringtoneMenuEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionForSound(1, index);
					else
						requestWriteSettingsPermission(1, index);
					return true;
				}
				break;

			case 2:
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionForSound(2, index);
					else
						requestWriteSettingsPermission(2, index);
					return true;
				}
				break;

			case 3:
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
						requestStoragePermissionForSound(3, index);
					else
						requestWriteSettingsPermission(3, index);
					return true;
				}
				break;

			// Shares one chosen row, built by the same text builder as the toolbar share.
			case 4:
				Intent intent = null;
				if(shareMenuEnabled)
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							String shareText = buildListeningText(audioItem);
							if(shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppStrings.getAppName(this, themeColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				
				break;
				
			case CONTEXT_MENU_GROUP_ID_PLAY_FILE:
			case CONTEXT_MENU_GROUP_ID_PLAY:
				
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;
				
			// Pause, stop and reset act only when the service plays this playlist and the chosen
			// row is its current track.
			case CONTEXT_MENU_GROUP_ID_PAUSE:
				if(audioService != null && playlist != null)
				{
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setCacheEnabled(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
				
			case CONTEXT_MENU_GROUP_ID_STOP:
				if(audioService != null && playlist != null)
				{
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setCacheEnabled(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
				
			// Resets the stored progress in the cache to 0 for the chosen row, and also the
			// service position when that row is playing; the list redraws only if something was
			// reset.
			case CONTEXT_MENU_GROUP_ID_SET_POSITION:
				if(audioService != null && playlist != null)
				{
					boolean positionReset = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setCacheEnabled(false);
						audioService.resetPosition();
						if(cacheService != null)
							cacheService.setItemProgress(playlist.getUri(index), 0);
						positionReset = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(index), 0);
						positionReset = true;
					}
					
					if(positionReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;

			// Only cacheable items that are not live streams are downloaded; without a bound cache
			// service the request goes out as a DOWNLOAD intent without auto-play.
			case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if(cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
				
			case CONTEXT_MENU_GROUP_ID_CANCEL:
				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_ID_DELETE:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteDownload(audioItem.uri);
						}
						else
						{
							intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;

			// Builds a PendingIntent that plays this row through AudioService and gives it to the
			// cache download with auto-play, so playback starts once the download ends. Two
			// RequestCodes.next values keep the play and playlist-load PendingIntents distinct.
			case CONTEXT_MENU_GROUP_ID_PLAY_DOWNLOADED:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						final int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						intent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
						intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);

						if(currentPlaylist != null)
							intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio250306_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty())
							intent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
						Intent loadPlaylistIntent = Radio250306_PlaylistManager.createLoadIntent(this, "Radio250306_playlist.json");
						intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent playAudioItem = PendingIntent.getService(this, requestCode, intent, 0);
						// Without the play PendingIntent no download is started; only an error
						// toast is shown.
						if(playAudioItem == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if(cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri, false, true, playAudioItem);
						}
						else
						{
							intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", playAudioItem);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Both branches store the item and open the progress dialog, whose prepare step picks
			// the fetch by item type.
			case 6:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						if(!audioItem.type.isLiveStream())
						{
					        this.trackInfoItem = audioItem;
					        showDialog(PROGRESS_DIALOG);
						} 
						else
						{
							this.trackInfoItem = audioItem;
					        showDialog(PROGRESS_DIALOG);
						}
					}
				}
				return true;

			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Runs on return from the system write settings screen; if the permission is now granted the
	 * stored sound request continues to the storage permission, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermissionForSound(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu group from requestStoragePermissionForSound; group 3 maps to
	 * setAsSound type 4. The pending values are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 1);
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 2);
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 4);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A running track info fetch is cancelled so its callbacks do not post dialogs into a
	 * destroyed screen.
	 */
	@Override
	protected void onDestroy()
	{
		if(this.trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Builds the listening_to text for one item. Example: title "Song", no album, artist "Band",
	 * year "1999" gives "Song (Band, 1999)", with a space and the URI added for remote items; an
	 * item with no title uses its URI; a null item gives the listening_to text for "".
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String audioString = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				audioString = title;
				String album = audioItem.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = audioItem.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = audioItem.year;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear)
				{
					audioString += " (";
					if(hasAlbum)
					{
						audioString += album;
						if(hasArtist)
							audioString += ", " + artist;
						if(hasYear)
							audioString += ", " + year;
					}
					else if(hasArtist)
					{
						audioString += artist;
						if(hasYear)
							audioString += ", " + year;
					}
					else if(hasYear)
					{
						audioString += year;
					}
					audioString += ")";
				}
				if(audioItem.isRemote())
				{
					if(audioString.length() > 0)
						audioString += " ";
					audioString += audioItem.uri;
				}
			}
			else if(!TextUtils.isEmpty(audioItem.uri))
			{
				audioString = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, audioString);
	}

	/**
	 * Clears the fetch state at once and posts the dialog steps to the UI thread, since it is
	 * reached from task callbacks; the scroll offset resets to 0 for new content.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real status info, the title becomes the item title, a blank line and the current song,
	 * and the status block lists online state, listeners, peak, maximum and bitrate; a status of 0
	 * reads as offline. Artist, album and year are always cleared so an earlier track's values do
	 * not show.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		if(info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list position and playlist state each time the screen leaves the foreground.
	 */
	@Override
    protected void onPause()
	{
    	super.onPause();
    	savePlaybackState();
    	configChanging = false;
	}

	/**
	 * For an expandable playlist, asks the manager how it left things: EXPANDED leads to a new
	 * expansion, SAVED to a reload with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio250306_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				loadPlaylistFile(DEFAULT_MAX_PLAYLIST_AGE);
		}
	}

	@Override
	protected void onResume()
	{
    	super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
    	// Marks that the screen is being recreated for a configuration change; onPause clears it.
    	configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the ones onCreate reads; the scroll offset is captured only while the dialog is
	 * showing and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
    	super.onSaveInstanceState(outState);
    	if(trackInfoItem != null)
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
    	super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds both services and registers the receivers; the null checks and the resets in onStop
	 * keep repeated start and stop pairs from double registering.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START intent carries the player type extra 3, the same value every playback path
			// here sets.
			Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
			this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound)
		{
			bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		if(audioServiceReceiver == null)
		{
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            	localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}
		
		if(ringtoneReceiver == null)
		{
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            	localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}
		
		if(playlistReceiver == null)
		{
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            	localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// Redraws the controls from the service state once the links are in place.
		updatePlaybackUi();		
	}

	@Override
	protected void onStop()
	{
    	super.onStop();

    	// The playlist is saved unless the manager is already saving or expanding.
    	if(playlistExpandable && !Radio250306_PlaylistManager.isSavingOrExpanding(this))
    		savePlaylist();

    	if(cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

    	if(serviceBound)
    	{
    		unbindService(playerConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
    	if(cacheBound)
    	{
    		unbindService(cacheConnection);
    		cacheBound = false;
    	}

    	if(audioServiceReceiver != null)
    	{
    		localBroadcast.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

    	if(ringtoneReceiver != null)
    	{
    		localBroadcast.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}

    	if(playlistReceiver != null)
    	{
    		localBroadcast.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}

    	// Dropping the cached title view and seek bar makes later calls look them up again;
    	// updatePlaybackUi rewrites the title only while trackTitleView is null.
    	trackTitleView = null;
    	seekBar = null;
    	
    	stopRefreshSpinner();

    	// The blink timer is stopped here. onServiceConnected starts it again after the next bind
    	// if playback is still paused.
    	if(blinker != null) blinker.stop();
    	if(currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * A toolbar color of -1 leaves the controls background alone; the body text color is always
	 * forwarded to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor)
	{
		if(toolbarColor != -1)
		{
			toolbarSwatch = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) controls.setBackgroundColor(toolbarSwatch);
		}
		applyToolbarColors(bodyTextColor);
	}

	@Override
    protected void onUserLeaveHint()
    {
    }

	/**
	 * Looks the time view up lazily and ignores the text when the layout has no such view.
	 */
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE in
	 * the player preferences; a toast appears only when text is given, so the menu paths stay
	 * silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if(audioService != null) audioService.setRepeatMode(repeatMode);
		if(playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getPlayerPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Reuses one Toast so quick repeated taps replace its text instead of queueing toasts.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{ 
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With -1, the icon color comes from the toolbar theme's text color, and stays at its previous
	 * value (0xDFFFFFFF at first) when no toolbar theme is set. The play, pause and stop icons and
	 * both text views get iconColor.
	 */
	private void applyToolbarColors(int finalToolbarSwatchColor)
	{
		if(finalToolbarSwatchColor == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				finalToolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				iconColor = finalToolbarSwatchColor;
			}
		}
		else iconColor = finalToolbarSwatchColor;
		
		textColor = iconColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView timeTitle = (TextView)findViewById(R.id.track_title);
		if(timeTitle != null) timeTitle.setTextColor(iconColor);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) currentTime.setTextColor(iconColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if(stop != null) stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * soundType is 1 for ringtone, 2 for notification and 4 for alarm, as in getSoundTypeName. The
	 * request needs mounted storage, a playlist, a valid row and a non-live item, and a ringtone
	 * also needs a phone service; SetRingtoneService then does the work.
	 */
	private void setAsSound(int listIndex, int soundType)
	{
		String storageState = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
		else
		{
			if(playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			{
				AudioItem audioItem = null;
				if(playlist.isValidIndex(listIndex))
					audioItem = playlist.getItem(listIndex);
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					
					if(hasPhoneService() || soundType != 1)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Maps the setAsSound type to its display name; any other value, such as the menu group 3,
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch(soundType)
		{
			case 1 /* ringtone */: return getString(R.string.ringtone); 
			case 2 /* notification */: return getString(R.string.notification_sound);
			case 4 /* alarm */: return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	/**
	 * Before API 23 this permission is granted at install, so only newer versions ask the system.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}

	/**
	 * Stores the request; if storage access is already granted it runs at once, mapping group 3 to
	 * type 4, and clears the pending values. Otherwise the group number is used as the permission
	 * request code so onRequestPermissionsResult can tell which sound was asked for.
	 */
	private void requestStoragePermissionForSound(int soundType, int index)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = index;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch(soundType)
			{
				case 1:
					setAsSound(index, 1);
					break;

				case 2:
					setAsSound(index, 2);
					break;

				case 3:
					setAsSound(index, 4);
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {
		    	//PROMPT THE USER
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
						    	// pendingSoundType still holds the soundType passed in, so it
						    	// serves as the request code here too.
						    	ActivityCompat.requestPermissions(Radio250306.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
				        		break;
				        		
							default:
					        	pendingSoundType = -1;
					        	pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
			        	pendingSoundType = -1;
			        	pendingTrackIndex = -1;
					}
				};
		        showPermissionRationale(message, clickListener, cancelListener);
		    }
		    else
		    {
			    // Show the system "Allow" permission dialog...
		    	ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
		    }
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument;
	 * dismissing the dialog runs the cancel listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Stores the request and, after the rationale, opens the system write settings screen for this
	 * package with REQUEST_WRITE_SETTINGS; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int soundType, int index)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
				        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
			            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default:
					{
			        	pendingSoundType = -1;
			        	pendingTrackIndex = -1;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
	        	pendingSoundType = -1;
	        	pendingTrackIndex = -1;
			}
		};
        showPermissionRationale(message, clickListener, cancelListener);
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
    {
		Intent intent =  new Intent("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.action.SAVE", null, this, Radio250306_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio250306_playlist.json");
		Radio250306_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The playlist's mode, else the service's, else SEQUENTIAL.
		Playlist.ShuffleMode playlistMode = null;

		if(playlistMode == null)
		{
			if(playlist != null)
				playlistMode = playlist.shuffleMode;
			else if(audioService != null)
				playlistMode = audioService.getShuffleMode();
			else playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return playlistMode;
	}

	/**
	 * Sets the mode on both the local and the service playlist objects, then stores it under
	 * PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText)
	{
		if(playlist != null) playlist.shuffleMode = playlistMode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) servicePlaylist.shuffleMode = playlistMode;

		SharedPreferences preferences = getPlayerPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Stores the first fully visible row (0 when none is) and the playlist state in this
	 * activity's private preferences; refreshAdapter reads "listIndex" back.
	 */
	private void savePlaybackState()
	{
		if(layoutManager == null) return;

		int oldVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(oldVisiblePosition == RecyclerView.NO_POSITION) oldVisiblePosition = 0;

		//Save highlight position and first visible item
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", oldVisiblePosition);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Repeat and shuffle choices live in this named preferences file, separate from the activity's
	 * own preferences.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return this.getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A null URL counts as not new, so no status request is made for it; a URL equal to lastHtml
	 * is not new either.
	 */
	private boolean isNewHtml(String html)
	{
		if(html == null) return false;
		if(html.equals(this.lastHtml)) return false;
		return true;
	}

	/**
	 * When the refresh item does not exist yet, the request is remembered in refreshSpinning and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else 
			refreshSpinning = true;
	}

	private void stopRefreshSpinner()
	{
    	if(refreshItem != null)
		{
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

    	refreshSpinning = false;
    }

	private void startBlinking()
	{
		if(blinker != null) blinker.start();
	}

	/**
	 * Leaves the time text visible after stopping; nothing happens when the time view has not been
	 * found yet.
	 */
	private void stopBlinking()
	{
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * The pause button shows only when the service is playing and plays this playlist. Example:
	 * service playing another playlist shows the play button.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing when the service plays another playlist. While this playlist has a current
	 * track it sets the title (only when trackTitleView is null), shows the position, and starts
	 * the progress updater one second later if playing.
	 */
	private void updatePlaybackUi()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasCurrentTrack())
			{
	        	if(trackTitleView == null)
	        	{
	        		String trackTitle = audioService.getNowPlayingText();
	        		setTrackTitle(trackTitle);
	        	}
	
	        	final int seekPosition = audioService.getPosition();
	        	final String currentTimeText = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
				setCurrentTimeText(currentTimeText);
	        	if(audioService.isPlaying() && currentTimeView != null)
	        	{
					currentTimeView.postDelayed(progressUpdater, 1000);
	        	}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayButtons(playing);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * saved position and runs pending auto-play. Here both pending cases play only when the
	 * service is stopped, or paused on another playlist.
	 */
	private void refreshAdapter()
	{
		if(this.recyclerView == null) return;
		
		if(this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, 
					this.playlist, 
					R.layout.audio_list_row_radio250306));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			int oldVisiblePosition = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(oldVisiblePosition);
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				// Check if current playlist is different...
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Load/Resume playback if pending...
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if(startPlaybackPending)
			{
				// Check if current playlist is different...
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Load/Resume playback if pending...
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);

				startPlaybackPending = false;
			}
		}
	}

	/**
	 * The playlist index is set first so the row shows as current; nothing is sent unless the
	 * adapter returns an item and the service is bound.
	 */
	private void playTrack(int listIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(listIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(listIndex) : null;
		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCacheEnabled(false);
			
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", listIndex);
	        
	        startService(intent);
	        
	        // Clearing the cached title view makes the next updatePlaybackUi write the new track's
	        // title.
	        trackTitleView = null;
	        
	        // When the service link is gone, the play intent is also used to bind again, and
	        // onServiceConnected later redraws the controls.
	        if(!this.serviceBound)
	        {
				serviceBinding = true;
		        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        } 
	        else
	        {
	        	updatePlaybackUi();
	        }
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// False whenever the service or the playlist is missing.
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	private boolean cacheFileExists(String cacheFile)
	{
		// A missing cache service or an empty file name gives false before any file is checked.
		return cacheService != null && cacheFile != null && cacheFile.length() > 0
				&& new File(cacheService.getCachePath(cacheFile)).exists();
	}

	// Keeps the service playlist in step with a freshly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is synced without a bound service or a new playlist.
		if(audioService == null || newPlaylist == null) return;

		Playlist currentPlaylist = audioService.getPlaylist();
		if(currentPlaylist != null)
		{
			Playlist.prepare();
			// If the service holds a different object that is the same playlist as the new one,
			// its current track is carried over: its own index is kept while it still points at
			// the service's current item, otherwise the item is looked up in the new playlist by
			// item and then by URI. Example: the service's item moved from row 4 to row 6 gives
			// index 6.
			if(!currentPlaylist.equals((Object)playlist))
			{
				if(!currentPlaylist.isSamePlaylist(newPlaylist)) return;

				int currentTrack = currentPlaylist.getCurrentIndex();
				if(currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
				{
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null)
					{
						// Find matching item...
						currentTrack = newPlaylist.indexOf(audioItem);
						if(currentTrack == -1)
							currentTrack = newPlaylist.indexOfUri(audioItem.uri);
					}
					else currentTrack = -1;
				}

				if(newPlaylist.isValidIndex(currentTrack))
					newPlaylist.setCurrentIndex(currentTrack);
			}
			// The new playlist takes over the service's playback state before it is handed to the
			// service.
			newPlaylist.playerState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the title view is missing, so the saved state keeps the
		// latest title.
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Publishes a builder playlist with the same folder, id and modes through the manager's static
	 * slot, and sends the resource ids of the four track arrays so the manager expands the list
	 * and saves it to the JSON file. The spinner stops on an EXPANDED or ERROR_EXPANDING
	 * broadcast.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250306_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio250306/radio_playlist_480537_260045_250306";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio250306_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250306_track_files);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250306_track_titles);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250306_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250306_track_types);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio250306_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
	 * triggers a full refreshPlaylist.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.action.LOAD", null, this, Radio250306_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio250306_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Routes the status task's callbacks for one item into lastHtml and the track info dialog.
	 */
	private final class ShoutcastInfoHandler implements ShoutcastInfoTask.DialogListener
	{
		private final AudioItem item;

		ShoutcastInfoHandler(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onStatus(String url, int code)
		{
			// An error answer or no status page is remembered, so that URL is not asked again.
			if(code == -1 || code == -3) lastHtml = url;
		}

		@Override
		public void onShoutcastInfo(ShoutcastInfo info)
		{
			showTrackInfo(item, info);
		}
	}

	/**
	 * Routes the track info task's result for one item into the dialog fields on the UI thread; a
	 * null result leaves album, artist and year empty and an empty title falls back to the item
	 * title.
	 */
	private final class TrackInfoHandler implements TrackInfoCallback
	{
		private final AudioItem item;

		TrackInfoHandler(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo info)
		{
			trackInfoTask = null;
			trackInfoItem = null;
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(PROGRESS_DIALOG);
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if(!"net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the PlaylistManager's answers; the new playlist is taken from the manager's static
	 * slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean samePlaylist;
				// samePlaylist is computed before the playlist field is replaced, so it compares
				// the service with the old playlist; it is false whenever audioService is null,
				// which lets the later setPlaylist call assume a service.
				samePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio250306_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
	    	        // Every loaded playlist gets repeat OFF and the current shuffle mode.
	    	        playlist.repeatMode = repeatMode;
	    	        playlist.shuffleMode = shuffleMode;
	    	        syncServicePlaylist(playlist);
	    	        
					refreshAdapter();
					
					// The loaded playlist is saved back through the manager right away.
					savePlaylist();
					
	                if(samePlaylist)
		        	{
	                	audioService.setPlaylist(playlist);
	                	audioService.playerType = 3;
			        }
						
					updatePlaybackUi();

					if(audioService != null && isPlayingThisPlaylist())
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
    	        
				return;
			}
			
			// A playlist that could not be loaded is expanded from the resources instead.
			if("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
				return;
			}
			
			// Same steps as loading, except no save is sent here (the expand request already asked
			// to save) and the spinner stops whether or not a playlist arrived.
			if("net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist;
				samePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio250306_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
	    	        playlist.repeatMode = repeatMode;
	    	        playlist.shuffleMode = shuffleMode;
	    	        syncServicePlaylist(playlist);
	    	        
					refreshAdapter();
	                
	                if(samePlaylist)
		        	{
	                	audioService.setPlaylist(playlist);
	                	audioService.playerType = 3;
			        }
				}
	
		    	stopRefreshSpinner();
				return;
			}
			
			if(!"net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that
					// matches no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
								
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every service broadcast unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			final boolean isActualTrack = isPlayingThisPlaylist(); 
			if(!isActualTrack) return;
			
			if("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String s = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name an existing PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch(state)
				{
					// Preparing shows the pause button, stops blinking and resets the time so the
					// new track starts at "0:00".
					case Preparing:
					{
						if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}

					// Stopped clears the title unless it already shows the no_track text.
					case Stopped:
					{
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
                        break;
					}
					
					case Playing: 
					{
						// Playing goes through updatePlaybackUi, which also restarts the
						// one-second progress updater.
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					
					case Paused:
					{
						updatePlayButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}
				
				// The list redraws after every state change so each row's state indicator follows
				// the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
                return;
			} 
			
			if("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if(seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as position 0.
					int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
                return;
			} 
			
			if("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String ticker = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");

				// An empty ticker shows the no_track text; a ticker arriving while the service is
				// stopped is blanked unless the title already reads no_track.
				if(ticker == null || ticker.length() == 0)
				{
					ticker = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							ticker = "";
					}
				}
				setTrackTitle(ticker);
				
                return;
			} 
			
			if("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(intentAction))
			{
				return;
			} 
			
			if("net.mivorio.dev260045.app480537.broadcast.ERROR".equals(intentAction))
			{
				String error = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
				if(error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Walks the playlist off the UI thread and brings each tracked cache record in line with the
	 * files and the service, returning whether anything changed so onPostExecute can redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio250306 activity;

		@Override
		protected final Object doInBackground(Object[] paramArrayOfParams)
		{
			boolean result = false;

			Playlist playlist = activity.playlist;
			if(playlist != null && activity.cacheService != null)
            {
				// When not connected, cacheEnabled is false and every cache file counts as
				// missing, so each downloaded item is marked not downloaded.
				final boolean cacheEnabled = NetworkUtils.isConnected();
				final boolean keepLoading = NetworkUtils.isUnmetered();
				
				if(activity.audioService != null)
				{
					boolean updateInProgress = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, updateInProgress is false, so the
					// comparison with serviceItem has no effect on the status updates.
					AudioItem serviceItem = updateInProgress ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int index;
					final int count = activity.playlist.size();
					String uri;
					for(index = 0 ; index < count && !isCancelled() ; index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem == null) continue;
						
						uri = audioItem.uri;
	    				boolean serviceTrack = audioItem.isSameAs(serviceItem);

	    				if(activity.cacheService.isTracked(uri))
	    				{
		    				CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
			            	// A downloaded flag without its file is cleared; a DOWNLOADED state
			            	// without the flag either sets the flag when the file exists or resets
			            	// the state to NONE.
			            	if(cacheItem.downloaded)
			            	{
			            		boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
			            		if(!cacheFileExists)
			            		{
			            			activity.cacheService.setItemDownloaded(uri, false);
			            			result = true;
			            		}
			            	}
			            	else
			            	{
			            		if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			            		{
			            			boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
			            			if(cacheFileExists)
				            			activity.cacheService.setItemDownloaded(uri, true);
			            			else
			            				activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
			            			result = true;
			            		}
			            	}
			            	
			            	CacheItem.CacheState cacheState = cacheItem.state;
		            		// On an unmetered network a QUEUED item that is cacheable and not live
		            		// is downloaded; a PLAYING or STREAMING record that is not the
		            		// service's current track is set to STOPPED.
		            		if(keepLoading && cacheState == CacheItem.CacheState.QUEUED)
	            			{
	        					if(audioItem.isCacheable() && !audioItem.type.isLiveStream())
		    				    	activity.cacheService.download(audioItem.uri);
	            			}
	            			else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) 
	            							&& (!updateInProgress || !serviceTrack))
	            			{
	       	    				activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
	       	    				result = true;
	            			}
	    				}
	    				
		    			// The service's current track gets STREAMING or PLAYING while playing and
		    			// PAUSED while paused.
		    			if(updateInProgress && serviceTrack)
	            		{
		    				if(activity.audioService.isPlaying())
		    				{
		    					if(activity.audioService.isStreaming())
				    				activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
		    					else
		    						activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
				    			result = true;
		    				}
		    				else if(activity.audioService.isPaused())
	    					{
			    				activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
		    					result = true;
	    					}
	            		}
					}
				}
				else
				{
					// Without a service only the file checks run; no download or playback status
					// is changed.
					AudioItem audioItem;
					int index;
					final int count = activity.playlist.size();
					String uri;
					for(index = 0 ; index < count && !isCancelled() ; index++)
					{
						audioItem = activity.playlist.getItem(index);
						if(audioItem == null) continue;
						
						uri = audioItem.uri;
	                	if(activity.cacheService.isTracked(uri))
	                	{
		    				CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
			            	if(cacheItem.downloaded)
			            	{
			            		boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
			            		if(!cacheFileExists)
			            		{
			            			activity.cacheService.setItemDownloaded(uri, false);
			            			result = true;
			            		}
			            	}
			            	else
			            	{
			            		if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			            		{
			            			boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
			            			if(cacheFileExists)
				            			activity.cacheService.setItemDownloaded(uri, true);
			            			else
			            				activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
			            			result = true;
			            		}
			            	}
	                	}
					}
				}
            }
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object param)
		{
			Boolean result = (Boolean)param;
			// The list redraws only when the task was not cancelled, something changed and the
			// list view still exists.
			if(!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
