/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloads. The playlist is
 * either built at once from resource arrays or, when the arrays mark it expandable, fetched from
 * Radio106886_PlaylistManager, which loads, expands and saves a JSON file and reports back through
 * local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver keeps the title, time
 * text, buttons and blinking in step with playback broadcasts, but only while the service plays
 * this activity's list. Service binding and receiver registration happen in onStart and are undone
 * in onStop; the connection callbacks then either hand the activity's playlist to the service or
 * adopt the service's matching list. Context menu entries lead to the track info dialogs (ids 2
 * and 3), ringtone setting behind two permission checks, sharing, and cache downloads.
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
 * The activity is its own click listener for the player buttons and its own track click and track
 * menu listener; refreshPlaylistView passes it three times to the PlaylistAdapter, so row taps
 * arrive in onTrackSelected and long-press menus in onCreateTrackContextMenu.
 */
public class Radio106886
extends MivorioActivity 
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener 
{
    private static boolean enabled = true; 
    /**
     * Static, so every instance shares it; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker(); 
    
	private int toolbarColor;
	/**
	 * Written by setTrackTitle even when the view is absent, saved under "StatusText" and put back
	 * on the title in onCreate; the Stopped handling compares it with the no_track string.
	 */
	private String statusText; // value of TextView, not real status
	/**
	 * Set in onServiceConnected and cleared in onDestroy; nearly every method tests it for null
	 * before use, since it stays null until the first bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * May be null; the download and delete menu actions then fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
    
    /**
     * Vertical scroll offset of the track info dialog: read from the live view in
     * onSaveInstanceState, restored in onCreate, reapplied in onPrepareDialog, and reset to 0
     * whenever fresh info is shown.
     */
    int trackInfoScrollY;
	/**
	 * These strings are what dialog 2 displays; fillTrackInfo fills them and onSaveInstanceState
	 * keeps them, so the dialog can be rebuilt after rotation without fetching again.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is pending. It is saved
	 * as a parcelable so onCreate treats the restore as showing info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
	 * every completion path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of a stream whose info fetch is not to be retried; isNewHtml compares against it. Marked
	 * volatile, and saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays need the playlist manager; chooses between loadPlaylist and
	 * building the list in onCreate, and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service and the playlist are available; each
	 * consumer clears it after use.
	 */
	private boolean playFirstOnLoad;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Only non-null while the options menu keeps the refresh item; start and stop of the refresh
	 * animation expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it; kept across rotation in saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is on screen; its OK button and cancel listener clear it, and onCreate
	 * uses it to pick a zero max age for loading.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private LoaderTask pendingTaskHolder;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet set; onCreate fills it from AppStrings.getAppNameRes and the share paths
	 * pass it to AppStrings.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Together with pendingRingtoneType, holds the context menu choice (request code 1, 2 or 3 and
	 * the row index) across the permission dialogs and the settings screen round trip; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarTheme, which onCreate calls and onToolbarSwatchReady
	 * calls again.
	 */
	private int currentThemeColor = -536870913;
	private int themedColor = -536870913;
	/**
	 * serviceBound is set only by the connection callback, while bindRequested is set as soon as
	 * bindService is asked, so onStart does not bind twice while a bind is in flight; onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These four flags decide both which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4, so changing one changes both places.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinker tick; the tick applies its current value and then inverts it.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posts from task callbacks run dialog
	 * changes there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;

    // Called when we are bound to the audio service

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
        	// The binder hands out the service through serviceRef; later steps test audioService
        	// for null rather than relying on the cast.
        	audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        	serviceBound = true;

            // Update UI
        	
        	isTimeDisplayOnly();
        	// Acts only when the service is already playing this list, so a fresh bind to an idle
        	// service changes nothing on screen.
        	updateNowPlaying();
        	
        	// The blinker is stopped in onStop, so a return to a paused track restarts it here.
        	if (audioService != null
        	&& isPlayingThisPlaylist() 
        	&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        	{
        		startBlinking();
        	}
        	
        	// Reconciles the two lists: a non-empty service list that is the same playlist is
        	// adopted, so activity and service share one object with one current index; an empty
        	// or missing service list is replaced by the activity's. A non-empty service list for
        	// another playlist is left alone.
        	if (playlist != null && audioService != null)
        	{
        		Playlist pl = audioService.getPlaylist();
        		if (pl != null && pl.size() != 0)
        		{
        			if (playlist.isSamePlaylist(pl))
        			{
        				// From here on the activity shows the service's instance, keeping its
        				// current index and player state.
        				playlist = pl;
        				
                		audioService.playerType = 3;
                		// isCachingEnabled returns false, so caching is switched off in the
                		// service.
                		audioService.setCacheEnabled(isCachingEnabled());
                		isCachingEnabled();

        				// The adapter is repointed so the rows reflect the adopted list rather
        				// than the one built at load time.
        				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        				if (adapter != null)
        				{
        					adapter.setPlaylist(pl);
        				}
        			}
        		}
        		else
        		{
            		audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(isCachingEnabled());
        		}
        		isCachingEnabled();

        		// Auto-play if requested
        		
        		if (autoPlayTrack >= 0)
        		{
        			if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
        			{
        			    playTrack(autoPlayTrack);
        			}
        			autoPlayTrack = -1;
        			playFirstOnLoad = false;
        			// Returning here skips playFirstOnLoad, which was just cleared anyway.
        			return;
        		}
            	// Unlike the autoPlayTrack case, this starts track 0 without looking at the
            	// service's current state.
            	if (playFirstOnLoad)
            	{
            		playTrack(0);
            		playFirstOnLoad = false;
            	}
        	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
        	// Only the flag drops; audioService keeps its reference until onDestroy.
        	serviceBound = false;
        }
    };
        
    private ServiceConnection cacheServiceConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
        	// The shared cache file is selected before the activity's own cache file is merged
        	// into it; loadAndMerge works on whatever file is selected.
        	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        	cacheBound = true;
        	
            audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.loadAndMerge("Radio106886_cache.dat");
        	isCachingEnabled();
        }
 
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
        	cacheBound = false;
        	// Losing the cache service also drops any task held for it.
        	pendingTaskHolder = null;
        	isCachingEnabled();
        }
    };
	
	// Blinks the current time while playback is paused
	
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public final void run()
			{
				// The first tick hides the time, since titleBlinkVisible starts false: false gives
				// INVISIBLE and becomes true, so the next tick shows it again. stopBlinking forces
				// it back to VISIBLE.
				if (currentTimeView != null)
				{
					if (titleBlinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		}
	);
	
	// Updates the seek bar and current time once a second while playing
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The runnable reposts itself every 1000 ms only while the service reports playing, so
			// a pause or stop ends the loop after one last update. A position of -1 means none:
			// the text shows 0:00 and the bar receives -1.
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posted on the bar so the callback runs on the UI thread that owns it.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				
				// Only time would be shown
				
				isTimeDisplayOnly();
				// Without a seek bar only the time text is updated, and the repost goes through
				// the time view instead.
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(formatTime(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Builds the share text: the title, followed in parentheses by whichever of artist, album and
	 * year are non-empty, comma-separated. Example: title "Song", no artist, album "A", year
	 * "1999" gives "Song (A, 1999)"; only year 1999 gives "Song (1999)". A remote item adds a
	 * space and its URI; an item without a title falls back to its URI. The result is wrapped in
	 * the listening_to string, which also covers a null item with an empty argument.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Title is non-empty at this point, so a remote item always gets title, a space,
				// then the URI.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The pending fields are stored first, because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads pendingRingtoneType. Without storage permission it
	 * shows a rationale or asks directly; with it, request codes 1, 2 and 3 map to ringtone,
	 * notification and alarm sound, and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) 
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale's OK button asks for the permission using the stored request code;
				// cancel, back and other buttons drop the pending choice.
				showPermissionRationale
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which) 
						{
					        switch (which)
					        {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									return;
					
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio106886.this,
									    	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									    	pendingRequestCode);
									return;
									
						        default:  
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
							        return;
					        }
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
				return;
		    } 
	        
	        // No rationale is due, so the system prompt is shown straight away; the answer comes
	        // back with this same request code.
	        ActivityCompat.requestPermissions(this,
	    	    	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    	    	requestCode);
	        return;
		} 
		
		// Permission already granted.
		
		switch (requestCode)
		{
			case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
			default: break;
		}
		
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Create an intent that will start the service to load the playlist.

		Intent loadIntent = new Intent("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.action.LOAD", null, this, Radio106886_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106886_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}
	
	/**
	 * Both buttons share one click listener, which therefore tells them apart by the which
	 * argument; dismissing with back goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Called from info task callbacks, so it first clears the task and item and then posts the
	 * dialog work to the handler: the progress dialog 3 is removed before dialog 2 is filled and
	 * shown at scroll offset 0.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						// Dismiss progress dialog and show track info

						removeDialog(3);
						fillTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				}
			);
		}
	}
	
	/**
	 * Sets the shuffle mode on the activity's list and on whatever list the service holds, then
	 * saves the mode name under PLAYLIST_MODE with a synchronous commit. A null or empty message
	 * skips the toast, as the options menu paths do.
	 */
	private void setPlayOrder(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		
		// Change audio service, if it is playing this list
      	
		Playlist pl2 = audioService != null ? audioService.getPlaylist() : null;
		if (pl2 != null)
		{
			pl2.shuffleMode = mode;
		}
		
		SharedPreferences sp = getPlayerPreferences();
		if (sp != null)
		{
		    SharedPreferences.Editor editor = sp.edit();
		    if (editor != null)
		    {
				editor.putString("PLAYLIST_MODE", mode.name());
			    editor.commit();  
		    }
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}
	
	/**
	 * Same pattern as setPlayOrder, but the service is told through setRepeatMode and the name is
	 * saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences sp = getPlayerPreferences();
		if (sp != null)
		{
		    SharedPreferences.Editor editor = sp.edit();
		    if (editor != null)
		    {
				editor.putString("REPEAT_MODE", mode.name());
			    editor.commit();  
		    }
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}
	
	/**
	 * ShoutcastInfo.empty() is compared by reference, so only a real result builds the metadata
	 * block. The title becomes the item title, two line separators and the song title when one is
	 * given; the block has five lines (status, listeners, peak, max, bitrate). Artist, album and
	 * year are emptied, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty())
		{
			final String NL = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0 ? item.title + NL + NL + info.getSongTitle() : item.title;
			
			StringBuilder sb = new StringBuilder();
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(NL);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(NL);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(NL);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(NL);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastText = sb.toString();
		}
		else
		{
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when the service is playing and it is
	 * this activity's playlist. Buttons are looked up lazily because the fields may be unset
	 * before onCreate wires them.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fixed to false for this activity.
	 */
	private static boolean isSeekBarEnabled()
	{
		return false;
	}
	
	/**
	 * Compares a stream URI with the last one marked bad; null counts as not new, so no fetch is
	 * started for it.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml); 
	}
	
	/**
	 * Needs a bound cache service and a non-empty name; the cache service maps the name to a path
	 * and the file's existence is checked on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * Positions are formatted by TimeFormatter; callers supply the 0:00 text themselves for a -1
	 * position.
	 */
	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Stores the pending choice, then explains why settings access is needed. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * from the stored values through setRingtoneWithPermission, so the storage check still
	 * follows.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		
		showPermissionRationale
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which) 
				{
			        switch (which)
			        {
				        case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
					        return;
					        
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
							startActivityForResult(intent, 50);
							return;
						}
		
				        default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
					        return;
			        }
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}
	
	/**
	 * One Toast instance is reused, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	// Keeps the current track of the service's playlist when a reloaded playlist replaces it
	
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist old = audioService.getPlaylist();
			if (old != null)
			{
				// Playlist.prepare() runs before the service's list is compared with the
				// activity's.
				Playlist.prepare();
				// When the service's list already is the activity's playlist object, the
				// index search is skipped. Only the playback state and the list are then handed
				// over.
				if (!old.equals((Object)this.playlist))
				{
					// A service list for another playlist keeps playing untouched; the early
					// return skips handing the new list over.
					if (!old.isSamePlaylist(playlist))
					{
						return;
					}
					// The service list's current index is trusted only while it still points at
					// the service's current item; otherwise the new list is searched by item and
					// then by URI. Example: service plays item X at index 4, the reloaded list
					// holds X at 6, so index 6 becomes current. A -1 fails isValidIndex and the
					// new list keeps its own index.
					int newTrack = old.getCurrentIndex();
					if (newTrack == -1 || !AudioItem.areSame(old.getItem(newTrack), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							newTrack = playlist.indexOf(item);
							if (newTrack == -1)
							{
								newTrack = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							newTrack = -1;
						}
					}
					if (playlist.isValidIndex(newTrack))
					{
						playlist.setCurrentIndex(newTrack);
					}
				}
				// The playback state moves over with the list, so the adapter can show it for the
				// current row.
				playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Fixed to true for this activity.
	 */
	private static boolean isTimeDisplayOnly()
	{
		return true;
	}
	
	/**
	 * A color of -1 means derive it from the toolbar theme's text color; if no theme is set, the
	 * previous currentThemeColor stays. The color tints the play, pause and stop icons with SRC_IN
	 * and colors the title and time text, while themedColor receives the theme's tint of that
	 * color.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				currentThemeColor = color;
			}
		}
		else
		{
			currentThemeColor = color;
		}

		themedColor = currentThemeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), currentThemeColor);
		}
		
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(currentThemeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(currentThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(currentThemeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(currentThemeColor);
		}
		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(currentThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order and each failure toasts and returns: external storage mounted, playlist
	 * present, valid index, not a live stream, and a phone for TYPE_RINGTONE. Only then are item,
	 * folder and type sent to SetRingtoneService; its outcome comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int type)
	{
		// Make sure external storage is usable
		
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// getRingtoneTypeName throws for a type other than the three RingtoneManager types,
			// which are the only ones the callers pass.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Get the selected item
		
		AudioItem ai = null;
		if (playlist.isValidIndex(index)) 
		{
			ai = playlist.getItem(index);
		}
		if (ai == null)
		{
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
		}
		
		// Can't use a live stream
		
		if (ai.type.isLiveStream())
		{
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
		}
		
		// The phone call ringtone needs a phone
		
		if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
		{
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
		}
	
		// Call the service to set the selected sound
		
		Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", ai);
        service.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", type);
        
        startService(service);
	}
	
	/**
	 * The view is looked up on first use, since onStop does not clear this one and the progress
	 * updater may run before onCreate's lookups.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}
	
	/**
	 * The current index is set before the service receives the list, so it gets a list already
	 * pointing at the track. Nothing is sent unless the adapter has an item at that index and a
	 * service reference exists. If the service is no longer bound, the play intent is also used to
	 * bind again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
	        audioService.playerType = 3;
	        // The service gets the playlist and player type 3 with caching off, matching the other
	        // paths that start playback.
	        audioService.setCacheEnabled(false);

	        // Send play request to the service
	        
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
	        startService(intent);
	        
	        // Clearing the cached view makes updateNowPlaying rewrite the title, since it only
	        // sets the title when trackTitleView is null.
	        trackTitleView = null;
	        
	        if (!serviceBound)
	        {
	        	bindRequested = true;
	        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        	return;
	        }
	        updateNowPlaying();
		}
	}
	
	/**
	 * statusText is stored before the view lookup, so the saved state keeps the text even when the
	 * layout has no title view.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
	        trackTitleView.setText(text);
		}
	}
	
	/**
	 * Fixed to false, so every setCacheEnabled call fed from it switches caching off.
	 */
	private static boolean isCachingEnabled()
	{
		return false;
	}
	
	/**
	 * Returns the label for a RingtoneManager type, used in the error toasts; any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
        int labelID;
        if (type != RingtoneManager.TYPE_ALARM)
        {
	  	   	switch (type)
	  	   	{
		        case RingtoneManager.TYPE_RINGTONE:
		        	labelID = R.string.ringtone;
		        	break;
		       	
		        case RingtoneManager.TYPE_NOTIFICATION:
		        	labelID = R.string.notification_sound;
		        	break;
		       
		        default:
		        	throw new IllegalArgumentException("Invalid type: " + type);
	        }
        }
        else
        {
        	labelID = R.string.alarm_sound;
        }
  	   	return getString(labelID);
	}
	
	/**
	 * Fixed to OFF; PlaylistManagerReceiver applies it to every loaded or expanded list.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * A fresh automatic playlist with this folder, id and current play order is handed to the
	 * manager before the intent is sent; the manager expands it from the four resource arrays and
	 * saves it to the JSON file. The result arrives as PLAYLIST_EXPANDED, or ERROR with status
	 * ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106886_PlaylistManager.class);
		
		// Set-up the expanding playlist
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio106886/radio_playlist_480537_260045_106886";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio106886_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// Which resources will we use?
		
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106886_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106886_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106886_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106886_track_types);

        // What filename will be used for this playlist?
        
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106886_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the intent
        
        startService(intent);
        
        startRefreshAnimation();
	}
	
	/**
	 * The adapter is created on the first call and later only given the new list, so the row
	 * layout is chosen once. The scroll position comes from "listIndex", written by
	 * savePlaylistState. Auto-play follows the same rule as the service connection: start only if
	 * the service is stopped or is paused on another playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106886));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore the list position
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or (paused and not the same
				// playlist).
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending auto-play request, returning here leaves playFirstOnLoad as it
				// is.
				if (!playFirstOnLoad)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			// Reached after either request was handled, so a first-track request is dropped once
			// an auto-play track has been dealt with.
			playFirstOnLoad = false;
		}
	}
	
	/**
	 * Player settings go to a named preferences file, while the list position uses getPreferences,
	 * which is private to this activity.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The playlist's order, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
	        result = Playlist.ShuffleMode.SEQUENTIAL; 
		}
		return result;
	}
	
	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's player state name and current index. commit() writes synchronously, so the values
	 * are in place when refreshPlaylistView reads them.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Requires both objects and compares the lists with isSamePlaylist; AudioServiceReceiver
	 * ignores every broadcast when this is false.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * The blinker may have left the time invisible, so stopping it also makes the view visible
	 * again.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * From API 23 (M) writing system settings needs an explicit grant; earlier releases allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE rules it
	 * out.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// If the menu item isn't ready yet, the animation starts once the menu is created
	
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view is what shows the progress animation.
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		progressWhenReady = pending;
	}
	
	/**
	 * Finds the seek bar lazily, zeroes it and shows 0:00.
	 */
	private void resetProgress()
	{
    	if (progressBar == null)
    	{
    		progressBar = (SeekBar)findViewById(R.id.seekbar);
    	}
		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The pending flag is cleared too, so a later onCreateOptionsMenu does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Works only when the service plays this list. The title is filled only when the cached view
	 * is null, which is the case at first use, after playTrack and after onStop. A playing service
	 * also gets the once-a-second progress updater posted.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Registers the current list with the manager before sending SAVE, since the manager saves its
	 * current playlist; the reply is a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.action.SAVE", null, this, Radio106886_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106886_playlist.json");
        Radio106886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
    
    /**
     * Called when we jump to a specific track.
     */
    
    @Override
    public final void onTrackSelected(int position)
    {
    	// Negative positions are ignored, so a click on a row whose position is unknown starts
    	// nothing.
    	if (position < 0) return;
    	
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
    }
    
    /**
     * Called when requesting a context menu.
     */
    
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
    	// Each entry uses the row position as its item id and the action as its group id (6 info,
    	// 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads them back
    	// that way. The ringtone entry also needs a phone.
    	if (playlist != null && playlist.isValidIndex(position))
    	{
    		AudioItem audioItem = playlist.getItem(position);
    		
    		if (audioItem != null)
    		{
    			menu.setHeaderTitle(audioItem.title);
    	        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}

            if (ringtoneAllowed && isPhoneAvailable()) {
            	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationSoundAllowed) {
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmSoundAllowed) {
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed) {
            	menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
    	}
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
		return getString(R.string.Radio106886_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    { 
    	return "Radio"; 
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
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
    	// Asks the shared checker with the key "material".
    	return reachabilityChecker.isReachable(this, "material"); 
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
		// is now granted and a choice is pending, the ringtone flow resumes with the storage
		// check; otherwise the choice is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);						
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play hands the activity's list to the service and starts at the list's current index (0
	 * without a list). Prev and next go to the service when it plays this list; otherwise only the
	 * local cursor moves and the rows redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE with
	 * a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track index and player type 3 both travel in the intent, so the service does
				// not depend on the list it already holds.
				intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				// Nothing is playing from this list, so only the highlighted current track
				// changes.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// getPlayOrder reads the activity's list first, so the toggle follows its mode even if
			// the service's list differs.
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The switch works from the playlist's mode, so each tap moves to the next one.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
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
				default:
					break;
			}
		}
	}
    
    /**
     * The item id carries the row position and the group the action; an id of -1 has no row and
     * goes to the superclass. Each group handled in the switch, including the ones that break,
     * ends at the final return true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        int id = item.getItemId();

    	if (id == -1)
    	{
            return super.onContextItemSelected(item);
    	}
    	
    	int groupId = item.getGroupId();
    	
    	// Group 6 only records the item and shows the progress dialog; onPrepareDialog for id 3
    	// starts the actual fetch.
    	if (groupId == 6)
    	{
    		// Track info
    		
			if (playlist != null)
			{
    			AudioItem ai = playlist.getItem(id);
    			if (ai != null)
    			{
    				ai.type.isLiveStream();
    				trackInfoItem = ai;
                	showDialog(3);
    			}
			}
            return true;
    	}
        
    	switch (groupId)
    	{
			// Ringtone, notification and alarm differ only in request code (1, 2, 3):
			// write-settings access is checked first and, if missing, the settings screen is
			// opened with the choice stored as pending.
			case 1:
		    	if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
			    		setRingtoneWithPermission(1, id);
					}
					else
					{
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
	        	break;
        		
			case 2:
		    	if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, id);
					}
					else
					{
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
	        	break;
        		
			case 3:
		    	if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
			    		setRingtoneWithPermission(3, id);
					}
					else
					{
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
	        	break;
	        	
			// Shares the now-playing text for the chosen row, falling back to the listening_to
			// text with the app name when the text is empty.
			case 4: {
        		if (shareAllowed)
        		{
	        		Intent intent = null;
	        		
	        		if (playlist != null)
	        		{
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null)
                        {
                        	String playingText = getNowPlayingText(ai);
                        	
                        	// Don't send an empty message
	                        
                        	if (playingText.length() == 0)
                        	{
                        		playingText = getString(R.string.listening_to, AppStrings.getAppName(this, themeColor));
                        	}
                        	
		                	intent = new Intent(Intent.ACTION_SEND);
		                	intent.setType("text/plain");
		                	intent.putExtra(Intent.EXTRA_TEXT, playingText);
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
	        		
	        		if (intent != null)
	        		{
	                	startActivity(intent);
	                	return true;
	        		}
        		}
        		break;
			}
			
			// Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent and
			// given to the cache service to fire when the file is ready. Each PendingIntent takes
			// its own RequestCodes.next() value, because equal intents with the same request code
			// yield the same PendingIntent.
			case 11: {
				
				// Download and play
				
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(id);
					if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
					{
						int reqCode = RequestCodes.next();
				        Playlist pl = playlist;
				    	String audioItemName = ai.title; 
				    	
				    	// Assemble the intent that plays the track once it's downloaded
				    	
						Intent taskIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
				    	taskIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", id);
				        taskIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
				        if (pl != null)
				        {
				        	taskIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", pl.id);
				        }
				        taskIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio106886_PlaylistManager.getPrefix());
				        if (audioItemName != null && !audioItemName.isEmpty())
				        {
				        	taskIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", audioItemName);
				        }
				        
				        // An intent that can reload the saved playlist
				        
				        Intent loadIntent = Radio106886_PlaylistManager.createLoadIntent(this, "Radio106886_playlist.json");
				        // The playback intent also carries a PendingIntent that reloads the saved
				        // playlist file through the manager.
				        taskIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				        PendingIntent startPI = PendingIntent.getService(this, reqCode, taskIntent, 0);
				        if (startPI == null)
			        	{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				            return true;
			        	}
			        	
						// Get the audio cache service to download it
				        
				        if (audioCacheService != null)
				        {
				        	// A bound cache service is called directly; otherwise the same
				        	// download is requested through a DOWNLOAD intent carrying the URI,
				        	// the autoplay flag and the PendingIntent.
				        	audioCacheService.downloadFile(ai.uri, false, true, startPI);
				        }
				        else
				        {
				            Intent service = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            service.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", ai.uri);
			            	service.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
			            	service.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", startPI);
				            startService(service);
				        }
				        getAnalyticsEventName();
				        getActivityTitleForAnalytics();
				        return true;
					}
				}
				break;
			}
			
			// Plain download, without autoplay; the intent fallback sets AUTOPLAY to false.
			case 12: {
				
				// Download
				
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(id);
					if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(ai.uri);
							return true;
						}
			            Intent service = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            service.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", ai.uri);
			            service.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
			            startService(service);
			            return true;
					}
				}
				break;
			}
			
			// Cancelling needs a bound cache service; without one the case breaks and still
			// returns true.
			case 13: {
				
				// Cancel download
				
				if (playlist != null && audioCacheService != null)
				{
					AudioItem ai = playlist.getItem(id);
					if (ai != null)
					{
						audioCacheService.cancelDownload(ai.uri);
						return true;
					}
				}
				break;
			}
			
			// Both groups start the row's track directly.
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
				
			// Pause and stop apply only when the row is the current track of the service's list,
			// so a row from another list never affects playback.
			case 16:
				if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setCacheEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setCacheEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
				
			// For the current track the service position is reset and the cache progress zeroed;
			// for other rows only the cache progress is zeroed. The rows redraw only when
			// something changed and an adapter exists.
			case 18: {
				
				// Reset the saved progress
				
				if (audioService != null && playlist != null)
				{
					boolean needsRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setCacheEnabled(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
						}
						needsRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(id), 0);
						needsRefresh = true;
					}
					
					if (needsRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			
			// Deletes the downloaded file, directly through the bound service or otherwise through
			// a DELETE intent with the URI.
			case 19: {
				
				// Delete the downloaded file
				
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(id);
					if (ai != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(ai.uri);
							return true;
						}
			            Intent service = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			            service.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", ai.uri);
			            startService(service);
			            return true;
					}
				}
				break;
			}
			
			default:
            	return super.onContextItemSelected(item);
    	}
    	return true;
    }
 
    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView gets its layout manager before refreshPlaylistView can set an adapter. Saved
     * state is restored before the playlist is requested, because showingTrackInfo and
     * playlistExpandable steer that step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106886_activity_title);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
        	// The stub becomes the radio_controls layout; NO_ID keeps the inflated view's own id,
        	// which onToolbarSwatchReady later looks up as music_controls.
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	View controlsView = stub.inflate();
        	if (controlsView == null)
        	{
        		stub.setVisibility(View.GONE);
        	}
        }
        
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) 
    		playButton.setOnClickListener(this);
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) 
    		pauseButton.setOnClickListener(this);
    	
    	if (stopButton == null)
    	{
    		stopButton = (ImageButton)findViewById(R.id.stop);
    	}
    	if (stopButton != null) 
    		stopButton.setOnClickListener(this);
 
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1)
        {
        	themeColor = AppStrings.getAppNameRes(this);
        }

        boolean showingInfo;

        if (savedInstanceState != null)
        {
            // Restore activity state
        	
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null)
        	{
        		showingInfo = true;
        	}

        	trackTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackYear = savedInstanceState.getString("TrackInfoYear");
        	trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackDescription = savedInstanceState.getString("TrackInfoDescription");
        	
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}
        	
        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	showingInfo = false;
        }
        
        // The intent may ask to auto-play a track; the extra defaults to -1, meaning none.
        Intent intent = getIntent();
        if (intent != null)
        {
        	// If the activity was started from a notification click, autoPlayTrack will be set to the current
        	// track.
        	
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); 
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        playFirstOnLoad = false;

        // If the manager is already loading, its broadcast will deliver the list, so no new
        // request is made.
        if (!Radio106886_PlaylistManager.isLoading(this))
        {
        	playlistExpandable = Playlist.isExpandable
        	(
        		this, 
        		R.array.Radio106886_track_types, 
        		R.array.Radio106886_track_files
        	);
        	
        	if (playlistExpandable)
        	{
        		// If we showed track info, or are showing it because of a restore, don't go out on the
        		// network unless it will force an update.
        		
        		refreshNeeded = true;
        		// Max age is 86400000 ms (24 hours) normally and 0 when track info is shown or
        		// being restored. Example: after rotation with dialog 2 open, showingTrackInfo is
        		// true and 0 is passed.
        		loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
        	}
        	else
        	{
        		// Not expandable, so build a playlist from the arrays in the resources, and 
        		// put it in place.
        		
        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        		// Non-expandable lists are built right here from the four resource arrays, with
        		// repeat OFF and the current play order, and shown at once.
        		builder.folder = "Radio106886/radio_playlist_480537_260045_106886";
        		Playlist.PlaylistBuilder tracks = builder.addTracks
        		(
        			this, 
        			R.array.Radio106886_track_files, 
        			R.array.Radio106886_track_titles,
        			R.array.Radio106886_track_descriptions,
        			R.array.Radio106886_track_types
        		);
        		tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        		tracks.shuffleMode = getPlayOrder();
        		tracks.repeatMode = Playlist.RepeatMode.OFF;
        		tracks.id = getClass().getName();
        		
            	playlist = tracks.build();
            	refreshPlaylistView();
        	}
        }
        else
        {
        	if (savedInstanceState == null)
        	{
		        // Only a fresh start recomputes these flags; after a restore the saved values
		        // stand.
		        refreshNeeded = playlistExpandable = Playlist.isExpandable
		    	(
		    		this, 
		    		R.array.Radio106886_track_types, 
		    		R.array.Radio106886_track_files
		    	);
        	}
	        if (Radio106886_PlaylistManager.isExpanding(this))
	        {
	        	startRefreshAnimation();
	        }
        }
        
        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Check current rotation
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	lastRotation = display.getRotation();
        }
        
        // -1 makes applyToolbarTheme derive the color from the toolbar theme.
        applyToolbarTheme(-1);
    }
	
	/**
	 * Dialogs created here are cached by showDialog and then passed through onPrepareDialog each
	 * time they are shown; removeDialog(3) drops the progress dialog so the next showDialog(3)
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
		        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
		        // can read its scroll position.
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        
		    	return new AlertDialog.Builder(this)
		    		.setTitle(R.string.track_info_dialog_title)
		    		.setView(trackInfoView)
					.setPositiveButton
					(
						android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
				    			showingTrackInfo = false;
							}
						}     		
			    	)
					.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
				    			showingTrackInfo = false;
							}
						}     		
					)
					.create();
			
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
	            dialog.setMessage(getString(R.string.getting_track_info));
	            dialog.setIndeterminate(true);
	            
	            dialog.setOnCancelListener
	            (
	            	new DialogInterface.OnCancelListener() 
	            	{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog also cancels the fetch, so its
							// callback does not open dialog 2 afterwards.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					}
	            );
	            return dialog;
	        }
			
	        default:
	        	return super.onCreateDialog(id);
	    }
	}
	
	/**
	 * The share item is forced into the action bar with its icon when shareMenuVisible, and
	 * removed otherwise. The refresh item stays only when refreshNeeded; an animation requested
	 * before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
            	startRefreshAnimation();
            }
        }
        else
        {
        	refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
 
    /**
     * The running info task is cancelled and the service reference dropped before the superclass
     * tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;
    	audioService = null;

    	super.onDestroy();
    }

    /**
     * A true result ends handling here; false, including both shuffle entries after they apply
     * their mode, passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result;
    	
        switch (item.getItemId())
        {
        	case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		result = true;
        		break;
        		
        	case R.id.refresh:
        		// The list position is saved before expanding, so refreshPlaylistView can scroll
        		// back to it.
        		savePlaylistState();
        		expandPlaylist();
        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
        		result = true;
        		break;

        	case R.id.repeat_mode_all:
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			result = true;
        			break;
        		}
        		result = false;
        		break;
        		
        	case R.id.repeat_mode_off:
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			result = true;
        			break;
        		}
        		result = false;
        		break;
        		
        	case R.id.repeat_mode_single:
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			result = true;
        			break;
        		}
        		result = false;
        		break;
        		
        	case R.id.share: {
            	String listeningTextSlogan = "";
            	
	    		// Prefers the service's text: listening_to is used unless the now-playing text is
	    		// empty or equals no_track, and a remote current item adds its URI. Without a
	    		// current service track it uses the list's current item.
	    		if (audioService != null && audioService.hasCurrentTrack())
	    		{
	                String strStatus = audioService.getNowPlayingText();
		    		if (strStatus != null && strStatus.length() > 0
		    		&& !strStatus.equals(getString(R.string.no_track)))
		    		{
	                	listeningTextSlogan = getString(R.string.listening_to, strStatus);
		    		}
	    			
	    			AudioItem ai = audioService.getCurrentItem();
	    			if (ai != null && ai.isRemote())
	    			{
	    				if (listeningTextSlogan.length() > 0)
	    				{
	    					listeningTextSlogan = listeningTextSlogan + " ";
	    				}
	    				listeningTextSlogan = listeningTextSlogan + ai.uri;
	    			}
	    		}
	    		else if (playlist != null && playlist.getCurrentIndex() != -1)
	    		{
    				listeningTextSlogan = getNowPlayingText(playlist.getCurrentItem());	
	    		}
	    		
	    		// Don't send an empty message
	    		
	    		String strBody = listeningTextSlogan.length() == 0
	    				? getString(R.string.listening_to, AppStrings.getAppName(this, themeColor)) : listeningTextSlogan;
	    		
            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
            	shareIntent.setType("text/plain");
            	shareIntent.putExtra(Intent.EXTRA_TEXT, strBody);
                startActivity(shareIntent);
	    		
	    		result = true;
	    		break;
        	}
        		
        	case R.id.shuffle_mode_off:
        		setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        		result = false;
        		break;
        		
        	case R.id.shuffle_mode_on:
        		setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
        		result = false;
        		break;

        	case R.id.stop:
        		if (audioService != null)
        		{
                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        		}
        		result = true;
        		break;
        		
        	default:
        		result = false;
        		break;
        }
        
        if (result)
        {
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so any later refreshPlaylistView scrolls back to
     * it.
     */
    @Override 
    protected void onPause()
    {
    	super.onPause();
    	
		// Save the playlist state
		
		savePlaylistState();
		
    	retainingInstance = false;
    }
	
	/**
	 * For dialog 2 the title falls back to track_has_no_title; artist, album, year, Shoutcast
	 * block and description each show their heading, divider and text only when non-empty, and are
	 * GONE otherwise. For dialog 3 this is where the info fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);

		if (id == 2)
		{
    		if (showingTrackInfo && trackInfoView != null)
    		{
	        	TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
	        	if (tv != null)
	        	{
		        	tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
	        	}
	        	
	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading); 
	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

	        	if (trackArtist != null && trackArtist.length() > 0)
	        	{
	        		if (artistHeading != null)
	        		{
	        			artistHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (artistLine != null)
	        		{
	        			artistLine.setVisibility(View.VISIBLE);
	        		}
	        		if (tv != null)
	        		{
			        	tv.setText(trackArtist);
			        	tv.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else
	        	{
	        		if (artistHeading != null)
	        		{
	        			artistHeading.setVisibility(View.GONE);
	        		}
	        		if (artistLine != null)
	        		{
	        			artistLine.setVisibility(View.GONE);
	        		}
	        		if (tv != null)
	        		{
	        			tv.setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	View albumHeading = trackInfoView.findViewById(R.id.album_heading); 
	        	View albumLine = trackInfoView.findViewById(R.id.album_line);
	        	tv = (TextView)trackInfoView.findViewById(R.id.album_text);

	        	if (trackAlbum != null && trackAlbum.length() > 0)
	        	{
	        		if (albumHeading != null)
	        		{
	        			albumHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (albumLine != null)
	        		{
	        			albumLine.setVisibility(View.VISIBLE);
	        		}
	        		if (tv != null)
	        		{
			        	tv.setText(trackAlbum);
			        	tv.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else
	        	{
	        		if (albumHeading != null)
	        		{
	        			albumHeading.setVisibility(View.GONE);
	        		}
	        		if (albumLine != null)
	        		{
	        			albumLine.setVisibility(View.GONE);
	        		}
	        		if (tv != null)
	        		{
	        			tv.setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	View yearHeading = trackInfoView.findViewById(R.id.year_heading); 
	        	View yearLine = trackInfoView.findViewById(R.id.year_line);
	        	tv = (TextView)trackInfoView.findViewById(R.id.year_text);

	        	if (trackYear != null && trackYear.length() > 0)
	        	{
	        		if (yearHeading != null)
	        		{
	        			yearHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (yearLine != null)
	        		{
	        			yearLine.setVisibility(View.VISIBLE);
	        		}
	        		if (tv != null)
	        		{
			        	tv.setText(trackYear);
			        	tv.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else
	        	{
	        		if (yearHeading != null)
	        		{
	        			yearHeading.setVisibility(View.GONE);
	        		}
	        		if (yearLine != null)
	        		{
	        			yearLine.setVisibility(View.GONE);
	        		}
	        		if (tv != null)
	        		{
	        			tv.setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	// Shoutcast info would only be displayed for that type of track item
	        	
	        	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading); 
	        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

	        	if (trackShoutcast != null && trackShoutcast.length() > 0)
	        	{
	        		if (shoutcastHeading != null)
	        		{
	        			shoutcastHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastLine != null)
	        		{
	        			shoutcastLine.setVisibility(View.VISIBLE);
	        		}
	        		if (tv != null)
	        		{
			        	tv.setText(trackShoutcast);
			        	tv.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else
	        	{
	        		if (shoutcastHeading != null)
	        		{
	        			shoutcastHeading.setVisibility(View.GONE);
	        		}
	        		if (shoutcastLine != null)
	        		{
	        			shoutcastLine.setVisibility(View.GONE);
	        		}
	        		if (tv != null)
	        		{
	        			tv.setVisibility(View.GONE);
	        		}
	        	}
	        	
	    		// Description
	        	
	        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading); 
	        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	tv = (TextView)trackInfoView.findViewById(R.id.description_text);

	        	if (trackDescription != null && trackDescription.length() > 0)
	        	{
	        		if (descriptionHeading != null)
	        		{
	        			descriptionHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descriptionLine != null)
	        		{
	        			descriptionLine.setVisibility(View.VISIBLE);
	        		}
	        		if (tv != null)
	        		{
			        	tv.setText(trackDescription);
			        	tv.setVisibility(View.VISIBLE);
				        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				        
				        // Have the scroll view revert to the saved position
				        
				        if (scroll != null)
				        {
				        	// Posted so the scroll runs after the dialog has laid out its text;
				        	// scrolling earlier could be clamped to a shorter height.
				        	scroll.post(new Runnable() 
				        	{
				        		@Override
				            	public final void run() 
				            	{ 
				            		scroll.scrollTo(0, trackInfoScrollY); 
				            	}
				        	});
				        }
	        		}
	        	}
	        	else
	        	{
	        		if (descriptionHeading != null)
	        		{
	        			descriptionHeading.setVisibility(View.GONE);
	        		}
	        		if (descriptionLine != null)
	        		{
	        			descriptionLine.setVisibility(View.GONE);
	        		}
	        		if (tv != null)
	        		{
	        			tv.setVisibility(View.GONE);
	        		}
	        	}
        	}
		}
		else if (id == 3)
		{
			// Copied into a final local so the callbacks below keep the item after trackInfoItem
			// is cleared.
			final AudioItem item = trackInfoItem;
			if (item == null)
			{
				// Without an item the dialog is removed through a post rather than at once, since
				// this runs while the dialog is being prepared.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						}
					);
				}
				return;
			}
			
			// A live stream whose URI has not been marked bad is queried for Shoutcast data; one
			// that has goes straight to the info dialog with empty info.
			if (item.type.isLiveStream())
			{
				// Only query the stream if its HTML hasn't failed before
				
				if (isNewHtml(item.uri))
				{
					trackInfoItem = item;
			    	ShoutcastInfoTask task = new ShoutcastInfoTask(
			    		new ShoutcastInfoTask.DialogListener()
						{
							@Override
							public void onShoutcastInfo(ShoutcastInfo info)
							{
								showTrackInfoDialog(item, info);
							}
						
							@Override
							public void onStatus(String message, int code)
							{
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
											}
										}
									);
								}
							}
						}
			    	);
			    	trackInfoTask = task;
			        task.execute(item.uri);
			        return;
				}
				showTrackInfoDialog(item, ShoutcastInfo.empty());
				return;
			}
			
			// For other items the callback receives a TrackInfo but passes ShoutcastInfo.empty(),
			// so the dialog shows the item's own title and description; an error just removes the
			// progress dialog.
			trackInfoItem = item;
			
			TrackInfoCallback listener = 
			new TrackInfoCallback()
			{
				@Override
				public void onTrackInfo(TrackInfo ignore)
				{
					showTrackInfoDialog(item, ShoutcastInfo.empty());
				}
			
				public void onError(String message)
				{
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null)
					{
						handler.post(
							new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
								}
							}
						);
					}
				}
			};
			
	    	if (item.isAsset())
	    	{
		    	AssetInfoTask task = new AssetInfoTask(listener);
		    	trackInfoTask = task;
		    	try
		    	{
		        	String fileName = item.uri;
		        	// Assets are opened at folder/uri, falling back to the built-in folder without
		        	// a playlist; an empty folder leaves the bare file name. Example: folder "F"
		        	// and uri "a.mp3" give "F/a.mp3".
		        	String folder = playlist != null ? playlist.folder : "Radio106886/radio_playlist_480537_260045_106886";
		        	String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
		        	
				    AssetFileDescriptor afd = getAssets().openFd(assetFilename);
	        	    task.execute(afd);
	        	    return;
		    	}
	    		catch (IOException e) 
				{
	    			e.printStackTrace();
	    			
	    			trackInfoTask = null;
					trackInfoItem = null;
	    			if (handler != null)
					{
						handler.post(
							new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
								}
							}
						);
					}
	        		return;
				}
	    	}
	    	
	    	// Items that are neither live streams nor assets are read as streams from their URI.
	    	StreamInfoTask task = new StreamInfoTask(listener);
	    	trackInfoTask = task;
	        task.execute(item.uri);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 are the ones setRingtoneWithPermission asks with; an empty result array counts
	 * as denied. The pending choice is cleared afterwards in every case, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				} 
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				} 
				break;
			
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				} 
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only expandable lists are refreshed: an EXPANDED status expands again, a SAVED status
	 * reloads the file with a 24-hour max age, and any other status does nothing.
	 */
	@Override
    protected void onRestart()
	{
		super.onRestart();

        if (playlistExpandable)
        {
        	AdHelper.reset();
        	
			PlaylistStatus status = Radio106886_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Look for a saved playlist, and schedule loading it.
				
				loadPlaylist(86400000L);
			}
        }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Each key written here is read back in onCreate under the same name; the scroll position is
     * taken from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
    	super.onSaveInstanceState(savedInstanceState);

 		if (trackInfoItem != null)
 		{
 			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
 		}
 		
 		savedInstanceState.putString("LastBad7Html", lastBadHtml);
 		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
 		if (showingTrackInfo && trackInfoView != null)
 		{
 			View scroll = trackInfoView.findViewById(R.id.scrollview);
 			if (scroll != null)
 			{
 				trackInfoScrollY = scroll.getScrollY();
 				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
 			}
 		}
 		
 		savedInstanceState.putString("TrackInfoTitle", trackTitle);
 		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
 		savedInstanceState.putString("TrackInfoArtist", trackArtist);
 		savedInstanceState.putString("TrackInfoYear", trackYear);
 		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
 		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
    }
	
	/**
	 * The audio service is bound with a START intent carrying player type 3, guarded so a bind
	 * still in progress is not repeated. Each receiver field is null after onStop, so every start
	 * registers each receiver exactly once and the matching stop unregisters it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound && !bindRequested)
        {
    		bindRequested = true;
    		
            Intent startIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);	
        }
	    if (!cacheBound)
	    {
	        // The cache service is bound on every start without a pending-bind flag; its
	        // connection selects and merges the cache files.
	        bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	    }
        
        if (audioServiceReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
	        filter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
	        filter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
	        filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }

        // Register to receive messages from SetRingtoneService.
        
        if (setRingtoneReceiver == null)
        {
	        IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
	        filter2.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
	    	filter2.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        {
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
	        }
        }
        
        // Register to receive messages from the playlist manager.
        
        if (playlistManagerReceiver == null)
        {
	        IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter3.addAction("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter3.addAction("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter3.addAction("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter3.addAction("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.ERROR");
	    	filter3.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        {
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
	        }
        }
		
        // Update appearance on activity start
        
        updateNowPlaying();
   	}
	
	/**
	 * Saving is skipped for non-expandable lists and while the manager is already saving.
	 * Unbinding clears both bind flags so onStart binds again. The cached title view and seek bar
	 * are dropped so the next start looks them up again and rewrites the title.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the playlist if necessary
		
        if (playlistExpandable && !Radio106886_PlaylistManager.isSaving(this))
        {
			savePlaylist();
        }
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
	    if (serviceBound)
	    {
	        unbindService(audioServiceConnection); 
	        serviceBound = false;
	        bindRequested = false;
	    }
	    if (cacheBound)
	    {
	        unbindService(cacheServiceConnection);
	        cacheBound = false;
	    }
	    if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	    if (setRingtoneReceiver != null)
	    {
	    	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null)
	    {
	    	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }
	    // Stops blinking and makes the time visible, so a paused screen does not come back with
	    // the time hidden.
	    if (blinker != null) blinker.stop();
	    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
	    trackTitleView = null;
	    progressBar = null;

	    stopRefreshAnimation();
    }
    
    @Override
	protected void onToolbarSwatchReady(int navBarColor, int titleTextColor)
	{
		// A nav bar color of -1 leaves the controls' background as it is; the title text color is
		// passed on even when -1, which makes applyToolbarTheme derive one.
		if (navBarColor != -1)
		{
			toolbarColor = navBarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTheme(titleTextColor);
	}
    
    @Override
    protected void onUserLeaveHint()
    {
    }
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            // Messages that we will receive: RINGTONE_SET, ERROR .
        	
        	String action = intent.getAction();
        	
        	if (!"net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action))
        	{
        		"net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action);
        	}
        }
    }

    /** 
     * Receives results from the playlist manager. 
     */
    
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        /**
         * For LOADED and EXPANDED, whether to hand the new list to the service is decided before
         * the activity's playlist is replaced, by comparing the service's list with the old one.
         * Repeat mode and play order are also read before the swap, so the new list gets repeat
         * OFF and the old list's shuffle mode.
         */
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	String action = intent.getAction();
        	
        	if ("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
        		boolean doPlay = false;
        		
        		if (audioService != null 
        		&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) 
        			doPlay = true;
        		
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode sortMode = getPlayOrder();
        		Playlist pl = Radio106886_PlaylistManager.getCurrentPlaylist();
        		
        		if (pl != null)
        		{
            		playlist = pl;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = sortMode;
            		syncServicePlaylist(playlist);
            		
            		refreshPlaylistView();
            		// Only a loaded list is saved back right away; an expanded one was already
            		// saved by the manager through SAVE_AFTER_EXPANDING.
            		savePlaylist();
    			
	        		if (doPlay)
	        		{
	        			audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
	        		}
	        		
	        		isSeekBarEnabled();
	        		isTimeDisplayOnly();
	    			updateNowPlaying();
	    			
	            	if (audioService != null 
	            	&& isPlayingThisPlaylist() 
	            	&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	            	{
	            		startBlinking();
	            	}
	            	isCachingEnabled();
        		}
        		return;
        	}
        	
        	// No usable saved playlist, so the manager is asked to build one from the resource
        	// arrays.
        	if ("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        	{
        		// Nothing saved, so ask the manager to expand the playlist.
        		
        		expandPlaylist();
        		return;
        	}
        	
        	if ("net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        	{
        		boolean doPlay = false;
        		
        		if (audioService != null 
        		&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) 
        			doPlay = true;
        		
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode sortMode = getPlayOrder();
        		Playlist pl = Radio106886_PlaylistManager.getCurrentPlaylist();
        		
        		if (pl != null)
        		{
            		playlist = pl;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = sortMode;
            		syncServicePlaylist(playlist);
            		
            		refreshPlaylistView();
    			
	        		if (doPlay)
	        		{
	        			audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
	        		}
	        		isCachingEnabled();
        		}
        		
        		// The animation stops even when the manager has no current playlist to deliver.
        		stopRefreshAnimation();
        		return;
        	}
        	
        	if (!"net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        	&& "net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.broadcast.ERROR".equals(action))
        	{
	           	// The status extra must be a PlaylistStatus name, since valueOf throws for
	           	// anything else; only ERROR_EXPANDING needs action, because only expansion runs
	           	// the refresh animation.
	           	String statusString = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
        		if (statusString != null)
        		{
        			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        			switch (status)
        			{
	        			case ERROR_SAVING:
	        			case ERROR_LOADING:
	        				break;
	        				
	        			case ERROR_EXPANDING:
	        				stopRefreshAnimation();
	        				break;
	        				
	        			default:
	        				break;
        			}
        		}
        	}
        }
    }
        
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	isCachingEnabled();
        }
    }
    
	// Receives broadcasts from the audio service
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        	String action = intent.getAction();
        	
        	// Ignore broadcasts for tracks that aren't in our list
        	
        	if (!isPlayingThisPlaylist()) return;

        	// The state extra must be a PlaybackState name. Preparing shows the service's title
        	// and the pause button and zeroes the progress; Stopped resets the progress and blanks
        	// the title unless it already reads no_track; Playing restarts the progress updater;
        	// Paused starts blinking. The rows redraw after every state change.
        	if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action))
        	{
	           	String strState = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
	           	intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
	           	
	            switch (AudioService.PlaybackState.valueOf(strState))
	            {
	          		case Preparing:
	          			if (audioService != null)
	          			{
	          				setTrackTitle(audioService.getNowPlayingText());
	          			}
	  					updatePlayPauseButtons(true);
	  					stopBlinking();
	  	 	        	if (progressBar != null)
		  				{
		  					progressBar.setProgress(0);
		  				}
	  	 				setCurrentTimeText("0:00");
	          			break;
	            		
	          		case Stopped: 
	          			resetProgress();
	  					updatePlayPauseButtons(false);
	  					stopBlinking();
	          			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	          			{
	  		        		setTrackTitle("");
	          			}
	          			break;
	          			
	          		case Playing:
	          			isSeekBarEnabled();
	          			isTimeDisplayOnly();
	          			updateNowPlaying();
	  					updatePlayPauseButtons(true);
	  					stopBlinking();
	          			break;
	          			
	          		case Paused:
	  					updatePlayPauseButtons(false);
	  					startBlinking();
	          			break;
	  					
	          		default:
	          			break;
	            }      			          	
        		
      			RecyclerView.Adapter adapter = recyclerView.getAdapter();
      			if (adapter != null)
      			{
         	    	adapter.notifyDataSetChanged();
      			}
        		return;
        	}
           
        	// The bar and time follow the broadcast position, with 0 when the extra is missing.
        	if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action))
        	{
        		if (progressBar != null)
        		{
	        	   	int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
	        	   	progressBar.setProgress(position);
	        	   	setCurrentTimeText(formatTime(position));
	        	   	return;
        		}
        		
        		// Only time would be shown
        		
        		isTimeDisplayOnly();
        	   	int position = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
        	   	setCurrentTimeText(formatTime(position));
        		return;
        	}
           
        	// An empty text shows no_track; a non-empty text arriving while the service is stopped
        	// is blanked, unless the title already reads no_track.
        	if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
        		isNowPlayingTextEnabled();
	           	String titleText = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
      			if (titleText == null || titleText.length() == 0)
      			{
      				titleText = getString(R.string.no_track);
      			}
      			else 
      			{
      				if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
      				&& statusText != null && !statusText.equals(getString(R.string.no_track)))
      				{
      					titleText = "";
      				}
      			}
      			setTrackTitle(titleText);
        		return;
        	}
	           
        	// Only ERROR changes the screen, showing its message in the title; TRACK_CHANGED is
        	// received but causes no update here.
        	if (!"net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)
        	&& "net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action))
        	{
	           	String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
      			if (errorMsg != null)
      			{
      				setTrackTitle(errorMsg);
      			}
        	}
        }
    }
	
	// Brings the cache state of the playlist items up to date
	
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio106886 radio;
	
		@Override
	    protected final Object doInBackground(Object[] empty)
		{ 
			Playlist playlist = radio.playlist;
			boolean changed = false;
			
			if (playlist != null && radio.audioCacheService != null)
			{
				// A downloaded flag is kept only while connected and while the cached file exists;
				// queued downloads start only on an unmetered network.
				boolean callDMgrOK = NetworkUtils.isConnected(); 
				boolean queueDMgrOK = NetworkUtils.isUnmetered(); 
				
				if (radio.audioService != null)
				{
					boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service plays another list, its items are compared with an empty
					// item, so no row counts as the current one.
					AudioItem itemBeingPlayed = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					
			        // The loop also stops as soon as the task is cancelled, as onStop does.
			        for (int i = 0; i < size && !isCancelled(); i++)
			        {
			        	AudioItem item = radio.playlist.getItem(i);
			        	if (item == null)
			        	{
			        		continue;
			        	}
			        	
			        	String filename = item.uri;
			        	boolean isCurrentItem = item.isSameAs(itemBeingPlayed);
			        	
			        	if (radio.audioCacheService.isTracked(filename))
			        	{
					    	CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
					    	if (cacheItem.downloaded)
					    	{
					    		// Flagged as downloaded, but the file may be gone
					    		
					    		if (!(callDMgrOK && radio.cachedFileExists(cacheItem.fileName)))
					    		{
					    			radio.audioCacheService.setItemDownloaded(filename, false);
					    			changed = true;
					    		}
					    	}
					    	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			        		{
							    if (callDMgrOK && radio.cachedFileExists(cacheItem.fileName))
								{
								    radio.audioCacheService.setItemDownloaded(filename, true);
							    }
								else
								{
									radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
							    changed = true;
			        		}
					    	
					        CacheItem.CacheState state = cacheItem.state;
	
						    if (queueDMgrOK && state == CacheItem.CacheState.QUEUED)
						    { 
				        		if (item.isCacheable() && !item.type.isLiveStream())
				        		{
						    		radio.audioCacheService.download(item.uri);
				        		}
				        	}
					        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
					        && (!playingThisPlaylist || !isCurrentItem)) 
							{
								// No longer playing so mark as stopped
								
								radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
							    changed = true;
						    }
			        	}
	
				        // The current track's state follows the service: STREAMING or PLAYING
				        // while playing, PAUSED when paused; other service states leave it as it
				        // is.
				        if (playingThisPlaylist && isCurrentItem)
					    {
		            		if (radio.audioService.isPlaying())
		            		{
		            			if (radio.audioService.isStreaming()) 
		            			{  
		            				radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
		            			}
		            			else
		            			{  
		            				radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
		            			}
						        changed = true;
				        	}
		            		else if (radio.audioService.isPaused())
		            		{
					    		radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
						        changed = true;
				        	}
					    }
			        }
				}
				else
				{
					// Without a service only the downloaded flags are reconciled, by the same file
					// check as above.
					int size = radio.playlist.size();
					
			        for (int i = 0; i < size && !isCancelled(); i++)
			        {
			        	AudioItem item = radio.playlist.getItem(i);
			        	if (item != null)
			        	{
			        		String filename = item.uri;
				    
					    	if (radio.audioCacheService.isTracked(filename))
					    	{
						    	CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);
						    	if (cacheItem.downloaded)
						    	{
						    		if (callDMgrOK && radio.cachedFileExists(cacheItem.fileName))
						    		{
						    			continue;
						    		}
					    			radio.audioCacheService.setItemDownloaded(filename, false);
						    	}
						    	else
						    	{
						    		if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
						    		{
						    			continue;
						    		}
								    if (callDMgrOK && radio.cachedFileExists(cacheItem.fileName))
									{
									    radio.audioCacheService.setItemDownloaded(filename, true);
								    }
									else
									{
										radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
				        		}
						    	changed = true;
					    	}
			        	}
			        }
		        }
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}
			
			// The boxed result tells onPostExecute whether any cache state changed.
			return new Boolean(changed);
	    }
	
		@Override
	    protected final void onCancelled()
		{
		}
		
		@Override
	    protected final void onPostExecute(Object obj)
		{
			Boolean changed = (Boolean)obj;
			// The rows redraw only when something changed, the task was not cancelled, and the
			// list view still exists.
			if (!isCancelled() && changed && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
