/*
 * Runs a radio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and drives playback by starting the bound AudioService with play, pause, stop
 * and skip action intents. onCreate either builds the playlist from resource arrays at once or,
 * for an expandable list, asks Radio189277_PlaylistManager to load or expand it, after which
 * PlaylistManagerReceiver swaps the result in and syncs it into the service. onStart binds the
 * audio and cache services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters whatever is in place. The playlist field is shared by the adapter, the service and
 * the menu handlers, and most service-driven updates first check isSamePlaylist against the
 * service's own list. Track details come from background tasks shown behind progress dialog 3 and
 * then in info dialog 2, and their texts are kept in fields that survive recreation through the
 * instance bundle.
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

public class Radio189277 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it whether the
	 * parent keyed "material" can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * The list shown by the adapter and handed to AudioService. It is replaced as a whole when the
	 * playlist manager broadcasts a loaded or expanded list, and onServiceConnected swaps in the
	 * service's own instance when isSamePlaylist reports the two lists as equal.
	 */
	private Playlist playlist;
	/**
	 * Created on the thread that builds the activity; showTrackInfo and the asset error path post
	 * through it, so their dialog changes run on that thread even when a task calls back.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Each tick flips the elapsed-time text between visible and invisible, which produces the
	 * blink shown while paused. stopBlinking and onStop force the view back to VISIBLE so that it
	 * is not left hidden when the timer stops.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( timeCurrentView != null )
			{
				// Uses the flag and then inverts it for the next tick; the flag starts false, so
				// the first tick hides the text and the second shows it again.
				timeCurrentView.setVisibility( timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	} );
	private boolean timeBlinkVisible = false;
	/**
	 * State of the info dialog (id 2): whether it is open, its scroll offset and the texts that
	 * setTrackInfo fills in. All of it is written to the instance bundle so the dialog can be
	 * rebuilt with the same content after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while progress dialog 3 is up. It is parcelled in
	 * onSaveInstanceState so onPrepareDialog can start the fetch again after recreation, and it is
	 * cleared when the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so that the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The stream URL that the info task's status callback last marked as bad. isNewHtml compares
	 * URLs against it, so the same stream is not queried again and its dialog opens without
	 * Shoutcast data. It is volatile because it is written from the task's callback.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text that setTrackTitle put in the title view. It is saved and restored so the
	 * controls show the same line after recreation, and it is compared with the no_track string to
	 * decide whether a stop blanks the title.
	 */
	private String statusText;
	/**
	 * Control views found lazily with findViewById. trackTitleView and seekBar are set back to
	 * null, by playTrack and by onStop, whenever a fresh lookup is wanted.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only in that case.
	 */
	private boolean needRefreshAction;
	/**
	 * Non-null only while the refresh item is in the menu. showRefreshAction and hideRefreshAction
	 * expand or collapse its action view through it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh was requested before the menu existed, so that onCreateOptionsMenu can
	 * show the progress as soon as the item is found.
	 */
	private boolean progressPending;
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 for none. Whichever of
	 * refreshPlaylistView or onServiceConnected first sees both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;
	private int toolbarColor;
	/**
	 * Colours for tinting the control icons and texts; applyToolbarColors overwrites them from the
	 * toolbar theme or from the palette swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which
	 * onContextItemSelected groups act. With these values, only the share entry and the track-info
	 * entry appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LoaderTask pendingCache;
	/**
	 * Cache-sync task, cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * True when the resource track list is expanded by Radio189277_PlaylistManager instead of
	 * being built in place. It also decides whether onRestart reloads and onStop saves the
	 * playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Stays -1 until onCreate resolves it with AppStrings.getAppNameRes. Share text that has no
	 * track to describe names the app through it.
	 */
	int themeId = -1;

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	private void setTimeText( String s )
	{
		// The view is looked up on first use, and the call is ignored while the layout has no such
		// view, so the method is safe to call before the controls are inflated.
		if ( timeCurrentView == null )
		{
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}

		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( s );
		}
	}

	//----------------------------------------------------------------

	private void showToast( String message )
	{
		// Reuses one Toast, so quick successive messages replace each other instead of queuing.
		// Null or empty messages are ignored.
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Created lazily by showToast with empty text and then reused for every later message.
	 */
	private Toast toast = null;

	//----------------------------------------------------------------

	private String getRingtoneTypeName( int type )
	{
		// Maps a RingtoneManager type to its display string. Any other value throws
		// IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
		// TYPE_ALARM.
		int resId;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}

		return getString( resId );
	}

	//----------------------------------------------------------------

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the activities that count as this screen's parents, read from a
		// string-array resource.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio189277_activity_title );
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * Builds the screen in a fixed order: inflate the control stub and wire its buttons, set up
	 * the recycler, restore saved state, then start the playlist load or build the playlist
	 * directly. State is restored before the load because an open info dialog or a pending info
	 * fetch changes the load's age limit. If the manager is already loading, for example after
	 * recreation, no new load starts and the list arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Obtained here because onStart, which runs next, registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Radio189277_activity_title );

		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			// NO_ID lets the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			stub.setLayoutResource( R.layout.radio_controls );
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if ( inflated == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		// Each button is looked up only if it is still unset and is wired only when the layout
		// contains it, so a control layout that lacks a button still works.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		if ( stopButton == null )
		{
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if ( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
		// re-measuring itself on updates.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( themeId == -1 )
		{
			themeId=AppStrings.getAppNameRes( this );
		}

		// Becomes true when the bundle shows that the info dialog was open or an info fetch was
		// pending; the load below then passes 0 as its maximum age.
		boolean shoutcastInfoRestored = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			shoutcastInfoRestored = showingTrackInfo;
			// Every key read here must match the one written in onSaveInstanceState exactly,
			// character for character.
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackItem != null )
			{
				shoutcastInfoRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				// Going through setTrackTitle both fills the title view and stores the text in
				// statusText again.
				setTrackTitle( statusText );
			}
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent i = getIntent();
		if ( i != null )
		{
			// -1 when the extra is absent, which means no track is played automatically.
			autoPlayTrack = i.getIntExtra( "AutoPlayTrack", -1 );
			i.getBooleanExtra( "fromNotification", false );
		}

		autoPlayPending = false;

		// When the manager is idle, the resource arrays decide whether the list must be expanded
		// asynchronously or can be built here straight away.
		if ( !Radio189277_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio189277_track_types, R.array.Radio189277_track_files );

			if ( playlistExpandable )
			{
				// Worked case: a plain launch passes 86,400,000 ms (24 hours), while a restore
				// with the info dialog open or a fetch pending passes 0.
				long ageLimitMillis = (showingTrackInfo || shoutcastInfoRestored) ?
					0L :
					86400000L;

				needRefreshAction = true;
				loadPlaylist( ageLimitMillis );
			}
			else
			{
				// Builds the playlist synchronously from the four parallel resource arrays. At
				// this point neither a playlist nor a service exists, so getDefaultPlaylistMode
				// yields SEQUENTIAL. The id is the class name, the same id that expandPlaylist
				// gives its list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.folder = "Radio189277/radio_playlist_480537_260045_189277";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks( this, R.array.Radio189277_track_files, R.array.Radio189277_track_titles,
					R.array.Radio189277_track_descriptions, R.array.Radio189277_track_types );
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getDefaultPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A load is already running. On a fresh start the flags are recomputed from the
			// arrays; after recreation the restored flags stand.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable( this, R.array.Radio189277_track_types, R.array.Radio189277_track_files );
			}

			// Shows the refresh progress again when an expansion is still in flight.
			if ( Radio189277_PlaylistManager.isExpanding( this ) )
			{
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null )
		{
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text colour from the toolbar theme, because no
		// palette swatch is available yet.
		applyToolbarColors( -1 );
	}

	@Override
	protected void onRestoreInstanceState( Bundle outState )
	{
		super.onRestoreInstanceState( outState );
	}

	/**
	 * Writes every field that onCreate restores. The scroll offset is read from the live info view
	 * only while the dialog is showing; otherwise the key is left out and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( pendingTrackItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressPending );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.radio_list_options_menu, menu );
		// The share item is either forced into the toolbar with its icon or removed from the menu
		// altogether.
		if ( shareMenuEnabled )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// Keeping refreshMenuItem null for non-expandable lists makes showRefreshAction and
		// hideRefreshAction work only with the progressPending flag.
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );

			if ( progressPending )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Cases that set handled return true. Everything else goes to the superclass: unknown ids, the
	 * two shuffle items (which leave handled false) and the repeat items when there is no
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch ( item.getItemId() )
		{
			case R.id.stop:
			{
				// Stop is sent as a start-service intent that carries the service's own stop
				// action, so the service handles it through its intent path rather than through a
				// direct call.
				if ( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null,
						Radio189277.this, audioService.getClass() ) );
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, then the manager is asked to rebuild the
				// list from the resource arrays.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
			{
				Intent emailIntent = null;
				String shareText = "";

				// Share text prefers what the service is playing and adds the stream URI for a
				// remote item. For example, now-playing title T on remote item u gives
				// listening_to(T) followed by a space and u. Without a current service track, the
				// playlist's current item is described instead.
				if ( audioService != null && audioService.hasCurrentTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
					{
						shareText = getString( R.string.listening_to, trackTitle );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( shareText.length() > 0 ) shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else
				{
					// getCurrentIndex returns -1 when no track is selected, and then the text
					// stays empty.
					if ( playlist != null && playlist.getCurrentIndex() != -1 )
					{
						AudioItem currentItem = playlist.getCurrentItem();

						shareText = describeItem( currentItem );
					}
				}

				// Falls back to naming the app when neither source produced any text.
				if ( shareText.length() == 0 )
				{
					shareText = getString( R.string.listening_to, AppStrings.getAppName( this, themeId ) );
				}

				emailIntent = new Intent( android.content.Intent.ACTION_SEND );
				emailIntent.setType( "text/plain" );
				emailIntent.putExtra( Intent.EXTRA_TEXT, shareText );
				startActivity( emailIntent );
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode( mode, null );
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode( mode, null );
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items count as handled only when a playlist exists.
				if ( playlist != null )
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode( mode, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( mode, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( mode, null );
					handled = true;
				}
				break;
			}
		}

		if ( !handled )
		{
			if ( super.onOptionsItemSelected( item ) )
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Each time the screen leaves the foreground, the scroll position and player state are written
	 * to the activity's private preferences.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		configChanging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info task and drops the pending item and the service reference
		// before the activity is torn down.
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The request code is the type number that requestRingtonePermission passed in, so a grant
	 * resumes setRingtone with the matching RingtoneManager type. An empty result array, which the
	 * system gives when the request is interrupted, counts as a denial. The pending pair is
	 * cleared afterwards, including for codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingRingtoneIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When the screen returns with an expandable list, the step the manager last completed is
		// repeated: an EXPANDED list is expanded again and a SAVED one is reloaded with the
		// one-day age limit. Other statuses do nothing.
		if ( playlistExpandable )
		{
			AdHelper.reset();

			PlaylistStatus status = Radio189277_PlaylistManager.getStatus( this );

			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				long ageLimitMillis = 86400000L;
				loadPlaylist( ageLimitMillis );
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType( this );

		// serviceBinding blocks a second bind while the first connection is still pending; onStop
		// clears both flags once the service has been bound.
		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			Intent intent = new Intent( "net.mivorio.dev260045.app480537.audio.action.START", null, this,
				AudioService.class );
			intent.putExtra( "net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3 );
			bindService( intent, playerConnection, BIND_AUTO_CREATE );
		}
		// cacheBound becomes true only in cacheConnection.onServiceConnected, not at this point.
		if ( ! cacheBound )
		{
			bindService( new Intent( "net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}

		if ( audioReceiver == null )
		{
			// Playback state, title, position, track and error broadcasts arrive through the local
			// broadcast manager, which delivers only within this app's process.
			IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED" );
			filter.addAction( "net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED" );
			filter.addAction( "net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED" );
			filter.addAction( "net.mivorio.dev260045.app480537.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				broadcastManager.registerReceiver( audioReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "net.mivorio.dev260045.app480537.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		// Does nothing until the service is connected; onServiceConnected calls it again once the
		// connection is in place.
		updateProgress();
	}

	@Override
	protected void onToolbarSwatchReady( int color, int swatchTextColor )
	{
		// -1 means there is no swatch colour, so the controls bar keeps its background and only
		// the text colours are recomputed.
		if ( color != -1 )
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			if ( layout != null )
			{
				layout.setBackgroundColor( toolbarColor );
			}
		}

		applyToolbarColors( swatchTextColor );
	}

	/**
	 * Takes the theme's text colour when given -1 and the passed colour otherwise, derives
	 * tintColor from the toolbar theme, then tints the play, pause and stop icons and colours the
	 * title and time texts. Since -1 is also opaque white as an ARGB int, an opaque-white swatch
	 * follows the theme path. When the theme attribute is missing and -1 is passed, textColor
	 * keeps its previous value.
	 */
	private void applyToolbarColors( int color )
	{
		if ( color == -1 )
		{
			int themeRes = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( themeRes != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeRes ) );
				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}

		tintColor = textColor;
		int themeRes = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( themeRes != 0 )
		{
			tintColor = ThemeUtils.getTintColor( ThemeUtils.getThemedContext( this, themeRes ), textColor );
		}

		ImageView play = (ImageView) findViewById( R.id.play );
		if ( play != null )
		{
			play.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pause = (ImageView) findViewById( R.id.pause );
		if ( pause != null )
		{
			pause.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}

		TextView title = (TextView) findViewById( R.id.track_title );
		if ( title != null )
		{
			title.setTextColor( textColor );
		}

		TextView time = (TextView) findViewById( R.id.time_current );
		if ( time != null )
		{
			time.setTextColor( textColor );
		}

		ImageView stop = (ImageView) findViewById( R.id.stop );
		if ( stop != null )
		{
			stop.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Asks Radio189277_PlaylistManager to read Radio189277_playlist.json with the given maximum
	 * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist( long ageLimitMillis )
	{
		Intent intent = new Intent( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.action.LOAD", null,
			Radio189277.this, Radio189277_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio189277_playlist.json" );
		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis );
		startService( intent );
	}

	/**
	 * Passes the manager a playlist holding only folder, modes and id (no addTracks call) through
	 * its static setLoadedPlaylist slot, together with the resource-array ids to fill it from, and
	 * asks it to save the result. PLAYLIST_EXPANDED later delivers the filled list.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio189277_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.folder = "Radio189277/radio_playlist_480537_260045_189277";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getDefaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio189277_PlaylistManager.setLoadedPlaylist( builder.build() );

		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio189277_track_files );
		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio189277_track_titles );
		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio189277_track_descriptions );
		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio189277_track_types );
		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio189277_playlist.json" );
		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );
		// Shows the refresh progress, or defers it until the menu exists.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll row. It also consumes a pending auto-play, starting the track only if the
	 * service is stopped or is paused on a different list. Example: with autoPlayTrack 2 and the
	 * service paused on this same list, nothing plays, but autoPlayTrack is still reset to -1.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
		{
			return;
		}

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio189277 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			// Defaults to row 0 when no position has been saved yet.
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean serviceReady = playlist.isSamePlaylist( currentPlaylist );
				if ( audioService.isStopped() || ( audioService.isPaused() && !serviceReady ) )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending )
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean serviceReady = playlist.isSamePlaylist( currentPlaylist );
				if ( audioService.isStopped() || ( audioService.isPaused() && !serviceReady ) )
				{
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}
	}

	private void savePlaylistState()
	{
		if ( layoutManager != null )
		{
			// Returns -1 when no row is fully visible, as with an empty list or a single row
			// taller than the screen; 0 is stored in that case.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if ( prefsEditor != null )
				{
					prefsEditor.putInt( "listIndex", listIndex );
					if ( playlist != null )
					{
						// Player state and current index are stored only when a playlist exists,
						// and commit writes them synchronously.
						prefsEditor.putString( "playerState", playlist.playerState.name() );
						prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to write
	 * Radio189277_playlist.json. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
	 * reply.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.action.SAVE", null,
			Radio189277.this, Radio189277_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio189277_playlist.json" );
		Radio189277_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}

	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file, separate from the activity's own getPreferences file, that
		// holds the shuffle and repeat modes.
		String name = "net.mivorio.dev260045.app480537.AudioActivity";

		return getSharedPreferences( name, MODE_PRIVATE );
	}

	/**
	 * Lookup order: the playlist's shuffle mode, then the service's, then SEQUENTIAL when neither
	 * a playlist nor a service exists.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if ( mode == null )
		{
			if ( playlist != null )
			{
				return playlist.shuffleMode;
			}
			if ( audioService != null )
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onTrackSelected( int position )
	{
		// Negative positions are ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries its action in the group id and the list position in the item id, which is
	 * how onContextItemSelected recovers the track. For example, long-pressing row 5 adds share as
	 * group 4, id 5. Without a playlist or with an invalid position the menu stays empty.
	 */
	@Override
	public void onCreateTrackContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );

				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( ringtoneEnabled && isPhoneDevice() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}

			if ( notificationEnabled )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}

			if ( alarmEnabled )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if ( shareEnabled )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Applies the mode both to this activity's playlist and to the service's, which may be
	 * separate objects, then stores its name under PLAYLIST_MODE, so mode must not be null. A
	 * toast appears only when a message is given, as it is from the shuffle indicator.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode mode, String message )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
		}

		Playlist currentPlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
		if ( currentPlaylist != null )
		{
			currentPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( "PLAYLIST_MODE", mode.name() );
				prefsEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		// Unlike the shuffle mode, the repeat mode reaches the service through its setRepeatMode
		// call rather than through a field write on the service's playlist.
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}

		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( "REPEAT_MODE", mode.name() );
				prefsEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Type and list position of a ringtone request that is waiting on a permission dialog or on
	 * the system write-settings screen; -1 means none. The dialog and result handlers reset both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;

	/**
	 * WRITE_EXTERNAL_STORAGE is needed before setRingtone runs. If it is granted, setRingtone is
	 * called at once. If the system says a rationale should be shown, a confirmation dialog
	 * explains first; otherwise the system prompt appears directly. The type doubles as the
	 * permission request code.
	 */
	private void requestRingtonePermission( final int type, final int index )
	{
		pendingRingtoneType = type;
		pendingRingtoneIndex = index;

		if ( ContextCompat.checkSelfPermission( this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE )
			!= PackageManager.PERMISSION_GRANTED )
		{

			if ( android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions( Radio189277.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType );
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRingtoneType = -1;
									pendingRingtoneIndex = -1;
									break;
								}
								default:
								{
									pendingRingtoneType = -1;
									pendingRingtoneIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
						}
					} );
			}
			else
			{
				android.support.v4.app.ActivityCompat.requestPermissions( this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		}
		else
		{
			// Request codes 1-3 map to ringtone, notification and alarm types.
			switch ( type )
			{
				case 1:
				{
					setRingtone( index, RingtoneManager.TYPE_RINGTONE );
					break;
				}
				case 2:
				{
					setRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				}
				case 3:
				{
					setRingtone( index, RingtoneManager.TYPE_ALARM );
					break;
				}
			}

			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart through the which argument; dismissal
	 * by back or an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this ).
			setMessage( message ).
			setPositiveButton( android.R.string.ok, listener ).
			setNegativeButton( android.R.string.cancel, listener ).
			setOnCancelListener( cancelListener ).
			create().
			show();
	}

	/**
	 * Sends the user to the system screen that lets this package modify system settings. The
	 * outcome arrives in onActivityResult under REQ_WRITE_SETTINGS, which resumes
	 * requestRingtonePermission with the saved type and index.
	 */
	private void requestWriteSettingsPermission( final int type, final int index )
	{
		pendingRingtoneType = type;
		pendingRingtoneIndex = index;
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:net.mivorio.dev260045.app480537" ) );
							startActivityForResult( intent, REQ_WRITE_SETTINGS );
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
							break;
						}
						default:
						{
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
			} );
	}

	private boolean canWriteSettings()
	{
		// Before API 23 this permission needs no runtime grant, so true is returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	/**
	 * The item id is the list position and the group id is the action. Cases that finish return
	 * true themselves; a case that breaks out because a precondition failed still reaches the
	 * final return true, so the event is consumed. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int position = item.getItemId();
		if ( position != -1 )
		{
			Intent intent = null;
			boolean refreshed = false;

			switch ( item.getGroupId() )
			{
				// Delete the cached file.
				case 19:
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							// With the cache service bound the call is made directly; otherwise an
							// intent starts the service so it does the same work.
							if ( audioCacheService != null )
							{
								audioCacheService.deleteDownload( audioItem.uri );
							}
							else
							{
								intent = new Intent( "net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri );
								startService( intent );
							}
							return true;
						}
					}
					break;
				}
				// Pause the current track.
				case 16:
				{
					if ( audioService != null && playlist != null )
					{
						// Pause, stop and reset act only on the row that is current in the same
						// playlist the service holds.
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean serviceReady = playlist.isSamePlaylist( currentPlaylist );
						if ( serviceReady && playlist.isCurrentIndex( position ) )
						{
							audioService.playerType = 3;
							audioService.setCacheEnabled( false );
							intent = new Intent( audioService.getPauseAction(), null,
								Radio189277.this, audioService.getClass() );
							startService( intent );
							return true;
						}
					}
					break;
				}
				// Stop the current track.
				case 17:
				{
					if ( audioService != null && playlist != null )
					{
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean serviceReady = playlist.isSamePlaylist( currentPlaylist );
						if ( serviceReady && playlist.isCurrentIndex( position ) )
						{
							audioService.playerType = 3;
							audioService.setCacheEnabled( false );
							intent = new Intent( audioService.getStopAction(), null,
								Radio189277.this, audioService.getClass() );
							startService( intent );
							return true;
						}
					}
					break;
				}
				// Play the track.
				case 14:
				case 15:
				{
					playTrack( position );
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Reset the download progress.
				case 18:
				{
					if ( audioService != null && playlist != null )
					{
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean serviceReady = playlist.isSamePlaylist( currentPlaylist );
						// For the service's current row the playback position is reset as well as
						// the cache progress. For any other row only the cache progress is zeroed,
						// and that requires the cache service.
						if ( serviceReady && playlist.isCurrentIndex( position ) )
						{
							audioService.playerType = 3;
							audioService.setCacheEnabled( false );
							audioService.resetPosition();
							if ( audioCacheService != null )
							{
								audioCacheService.setItemProgress( playlist.getUri( position ), 0 );
							}
							refreshed = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getUri( position ), 0 );
							refreshed = true;
						}

						if ( refreshed )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Cancel the download.
				case 13:
				{
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							audioCacheService.cancelDownload( audioItem.uri );
							return true;
						}
					}
					break;
				}
				// Download to the cache.
				case 12:
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						// Only cacheable items that are not live streams can be downloaded.
						if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.download( audioItem.uri );
							}
							else
							{
								intent = new Intent( "net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "net.mivorio.dev260045.app480537.extra.AUTOPLAY", false );
								startService( intent );
							}
							return true;
						}
					}
					break;
				}
				// Download to the cache and play when done.
				case 11:
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
						{
							// Builds a PendingIntent that starts playback of this row once the
							// download finishes. It carries the track index, playlist id, manager
							// prefix, title and a second PendingIntent that reloads the playlist
							// file. Fresh request codes matter because, with flags 0, a
							// PendingIntent matching an existing one returns that one with its old
							// extras, so a second download would otherwise replay the first track.
							int requestCode = RequestCodes.next();
							Playlist queuePlaylist = playlist;
							String trackTitle = audioItem.title;

							Intent playIntent = new Intent( "net.mivorio.dev260045.app480537.audio.action.PLAY", null,
								Radio189277.this, AudioService.class );
							playIntent.putExtra( "net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position );
							playIntent.putExtra( "net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3 );
							if ( queuePlaylist != null )
							{
								playIntent.putExtra( "net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", queuePlaylist.id );
							}
							playIntent.putExtra( "net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio189277_PlaylistManager.getActionPrefix() );
							if ( trackTitle != null && !trackTitle.isEmpty() )
							{
								playIntent.putExtra( "net.mivorio.dev260045.app480537.extra.TITLE", trackTitle );
							}
							Intent loadIntent = Radio189277_PlaylistManager.createLoadIntent( Radio189277.this, "Radio189277_playlist.json" );
							playIntent.putExtra( "net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( Radio189277.this, RequestCodes.next(), loadIntent, 0 ) );

							PendingIntent playPendingIntent = PendingIntent.getService( Radio189277.this, requestCode, playIntent, 0 );

							if ( playPendingIntent != null )
							{
								if ( audioCacheService != null )
								{
									audioCacheService.downloadFile( audioItem.uri, false, true, playPendingIntent );
								}
								else
								{
									intent = new Intent( "net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri );
									intent.putExtra( "net.mivorio.dev260045.app480537.extra.AUTOPLAY", true );
									intent.putExtra( "net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", playPendingIntent );
									startService( intent );
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							else
							{
								Toast.makeText( Radio189277.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
								return true;
							}
						}
					}
					break;
				}
				// Track info.
				case 6:
				{
					if ( playlist != null )
					{
						AudioItem track = playlist.getItem( position );
						if ( track != null )
						{
							track.type.isLiveStream();

							// Stores the item, then showDialog(3) triggers onPrepareDialog, which
							// starts the info fetch for it.
							pendingTrackItem = track;
							showDialog( 3 );
						}
					}
					break;
				}
				case 1:
				{
					// Each ringtone action first makes sure the app may write system settings and
					// then moves on to the storage permission; the group number is passed on as
					// the type.
					if ( ringtoneEnabled )
					{
						if ( canWriteSettings() )
						{
							requestRingtonePermission( 1, position );
						}
						else
						{
							requestWriteSettingsPermission( 1, position );
						}
						return true;
					}
					break;
				}
				case 2:
				{
					if ( notificationEnabled )
					{
						if ( canWriteSettings() )
						{
							requestRingtonePermission( 2, position );
						}
						else
						{
							requestWriteSettingsPermission( 2, position );
						}
						return true;
					}
					break;
				}
				case 3:
				{
					if ( alarmEnabled )
					{
						if ( canWriteSettings() )
						{
							requestRingtonePermission( 3, position );
						}
						else
						{
							requestWriteSettingsPermission( 3, position );
						}
						return true;
					}
					break;
				}
				// Share the track.
				case 4:
				{
					if ( shareEnabled )
					{
						if ( playlist != null )
						{
							AudioItem track = playlist.getItem( position );
							if ( track != null )
							{
								// Uses the same text format as the options-menu share does for a
								// playlist item.
								String shareText = describeItem( track );

								if ( shareText.length() == 0 )
								{
									shareText = getString( R.string.listening_to,
										AppStrings.getAppName( this, themeId ) );
								}

								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, shareText );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if ( intent != null )
						{
							startActivity( intent );
							return true;
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected( item );
				}
			}

			return true;
		}

		return super.onContextItemSelected( item );
	}

	/**
	 * True when the service is bound and holds a list that isSamePlaylist treats as ours; most
	 * service-driven UI updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	private void showRefreshAction()
	{
		// Expanding the refresh item's action view shows the progress. If the menu is not built
		// yet, the request is parked in progressPending for onCreateOptionsMenu.
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		// Clearing the flag unconditionally drops a deferred progress request when the work ends
		// before the menu exists.
		progressPending = false;
	}

	/**
	 * Acts only while the service plays this playlist. With no current track it shows 0:00;
	 * otherwise it shows the position, or 0:00 when the service reports -1, and while playing it
	 * schedules progressUpdater one second later. The play and pause buttons are refreshed in both
	 * cases.
	 */
	private void updateProgress()
	{
		if ( audioService != null && isPlayingThisPlaylist() )
		{
			if ( !audioService.hasCurrentTrack() )
			{
				setTimeText( "0:00" );
			}
			else
			{
				// The title is fetched only while no title view is cached; playTrack and onStop
				// clear the cache so the next update reloads the title.
				if ( trackTitleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}

				int position = audioService.getPosition();
				setTimeText( ( position != -1 ) ? TimeFormatter.format( position ) : "0:00" );

				if ( audioService.isPlaying() )
				{
					if ( timeCurrentView != null )
					{
						timeCurrentView.postDelayed( progressUpdater, 1000 );
					}
				}
			}

			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Posts itself again every 1000 ms while the service is playing. It moves the seek bar when
	 * one exists and always updates the time text, and it stops rescheduling once isPlaying turns
	 * false or the service reference is cleared.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setTimeText( formatTime( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						setTimeText( formatTime( position ) );
					}
					else
					{
						setTimeText( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						timeCurrentView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	private static String formatTime( int position )
	{
		return TimeFormatter.format( position );
	}

	private void startBlinking()
	{
		if ( blinkTimer != null )
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Stops only when the time view exists, then forces the view visible because the timer may
		// have left it hidden mid-blink.
		if ( blinkTimer != null && timeCurrentView != null )
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	private void resetProgress()
	{
		// The seek bar is looked up lazily. When the layout has none, only the time text is reset.
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}

		setTimeText( "0:00" );
	}

	private void updatePlayPauseButtons( boolean isPlaying )
	{
		// Shows exactly one of play or pause: pause appears only when the service is playing this
		// very playlist, so playback of another list leaves the play button showing.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setVisibility( !showPause ? View.VISIBLE : View.GONE );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
		}
	}

	private void setTrackTitle( String title )
	{
		// The text is recorded in statusText even when the view is missing, so it is still saved
		// and restored.
		statusText = title;

		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}

		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * On connect it takes the service from the binder, refreshes progress and blink state, then
	 * reconciles playlists. A service with no list or an empty one receives ours. A service
	 * already holding an equal list lends us its instance, so both share one object and one
	 * current index. A different list is left alone. Any pending auto-play runs afterwards.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
			serviceBound = true;
			updateProgress();

			if ( audioService != null && isPlayingThisPlaylist() )
			{
				if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
				{
					startBlinking();
				}
			}

			if ( playlist != null && audioService != null )
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if ( currentPlaylist == null || currentPlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setCacheEnabled( false );
				}
				else
				{
					if ( playlist.isSamePlaylist( currentPlaylist ) )
					{
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setCacheEnabled( false );

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( currentPlaylist );
						}
					}
				}

				if ( autoPlayTrack >= 0 )
				{
					// Same start rule as in refreshPlaylistView; a pending start of track 0, by
					// contrast, runs without that check.
					if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) ) )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			serviceBound = false;
		}
	};

	/**
	 * Marks the index as current in our playlist, then reads the item from the adapter, and stops
	 * there when there is no item or no service. Otherwise it pushes our playlist into the service
	 * and sends a play intent with the index. If the service is not bound, the same intent is used
	 * to bind it; if it is bound, progress is refreshed at once.
	 */
	private void playTrack( int trackIndex )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;

		if ( item != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				audioService.setCacheEnabled( false );

				Intent playIntent = new Intent( audioService.getPlayAction(), null,
					Radio189277.this, audioService.getClass() );
				playIntent.putExtra( "net.mivorio.dev260045.app480537.extra.TRACK_INDEX", trackIndex );
				startService( playIntent );
				// Clearing the cached title view makes updateProgress fetch the new now-playing
				// text.
				trackTitleView = null;
				if ( !serviceBound )
				{
					serviceBinding = true;
					bindService( playIntent, playerConnection, BIND_AUTO_CREATE );
				}
				else
				{
					updateProgress();
				}
			}
		}
	}

	/**
	 * Moves the service onto a freshly loaded list while keeping its place, and skips any service
	 * that holds an unrelated list. When the old list's index still points at the service's item,
	 * that index is reused on the new list as is: index 4 stays 4. Otherwise the item is searched
	 * in the new list, first with indexOf and then by URI. With no list in the service, the new
	 * one is set without any index work.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if ( currentPlaylist != null )
			{
				Playlist.prepare();
				// When the service already holds this very playlist object, no index remapping
				// is needed and only the player state is copied.
				if ( currentPlaylist != newPlaylist )
				{
					if ( !currentPlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}

					int index = currentPlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( currentPlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, or one outside the new list, leaves the new list's current
					// index untouched.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new list takes over the service's playback state in both the same-object and
				// the remapped cases.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays some other playlist, so that
			// playback cannot change these controls.
			if ( !isPlayingThisPlaylist() )
			{
				return;
			}

			if ( "net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra( "net.mivorio.dev260045.app480537.extra.STATE" );
				intent.getIntExtra( "net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0 );

				// The STATE extra must hold a PlaybackState constant name; valueOf throws
				// IllegalArgumentException for any other name and NullPointerException when the
				// extra is absent.
				switch ( AudioService.PlaybackState.valueOf( stateString ) )
				{
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons( false );
						stopBlinking();

						// Blanks the title on stop unless it already shows the no_track text.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
						break;
					}
					case Preparing:
					{
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}

						updatePlayPauseButtons( true );
						stopBlinking();

						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						break;
					}
					case Playing:
					{
						updateProgress();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons( false );
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}

				// Each state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}

			else
				if ( "net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals( action ) )
				{
					if ( seekBar != null )
					{
						int position = intent.getIntExtra( "net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( position );
						setTimeText( formatTime( position ) );
					}
					else
					{
						int position = intent.getIntExtra( "net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0 );
						setTimeText( formatTime( position ) );
					}
				}

				else
					if ( "net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
					{
						String text = intent.getStringExtra( "net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT" );
						// An empty title becomes no_track. A non-empty title that arrives while
						// the service is stopped blanks the line instead, unless the line already
						// reads no_track, in which case the new text is shown.
						if ( text == null || text.length() == 0 )
						{
							text = getString( R.string.no_track );
						}
						else
						{
							if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
							{
								if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
								{
									text = "";
								}
							}
						}
						setTrackTitle( text );
					}
					else
						if ( "net.mivorio.dev260045.app480537.broadcast.ERROR".equals( action ) )
						{
							String error = intent.getStringExtra( "net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE" );
							if ( error != null )
							{
								setTrackTitle( error );
							}
						}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !"net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's static playlist
	 * with repeat OFF and the current shuffle mode, sync it into the service and redisplay it;
	 * LOADED then saves it and refreshes progress, while EXPANDED ends the refresh progress.
	 * NOT_LOADED falls back to expanding from resources, and an ERROR carrying ERROR_EXPANDING
	 * also ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			boolean updateService = false;

			if ( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Decided before playlist is replaced, so the service's list is compared with the
				// old one; a service with no list or with the same list is switched to the new one
				// afterwards.
				if ( audioService != null
					&& ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) )
				{
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// Read before the swap, so the shuffle mode carries over from the previous
				// playlist.
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist loadedPlaylist = Radio189277_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshPlaylistView();
					savePlaylist();
					if ( updateService )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}

					updateProgress();
					// Restarts the paused-state blink in case the reload happened while playback
					// was paused.
					if ( audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						startBlinking();
					}
				}
				return;
			}

			if ( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
				return;
			}

			if ( "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				if ( audioService != null
					&& ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) )
				{
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist loadedPlaylist = Radio189277_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshPlaylistView();
					if ( updateService )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
				return;
			}

			if ( !"net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
				&& "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
				// changes the UI.
				String statusExtra = intent.getStringExtra( "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS" );
				if ( statusExtra != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusExtra );
					switch ( status )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist and a valid item
	 * exist, that the item is not a live stream and, for the ringtone type, that the device has
	 * telephony. Each failed check ends with a toast. When all pass, the item, playlist folder and
	 * type go to SetRingtoneService.
	 */
	private void setRingtone( int selection, int type )
	{
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				AudioItem item = playlist.isValidIndex( selection ) ? playlist.getItem( selection ) : null;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						String msg = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) );
						Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
						return;
					}

					if ( !isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG )
							.show();
						return;
					}

					Intent serviceIntent = new Intent( this, SetRingtoneService.class );
					serviceIntent.putExtra( "net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item );
					serviceIntent.putExtra( "net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					serviceIntent.putExtra( "net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", type );
					startService( serviceIntent );
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			String msg = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) );
			Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
		}
	}

	private boolean isPhoneDevice()
	{
		// A missing TelephonyManager counts as a phone, so only a device that reports
		// PHONE_TYPE_NONE counts as a non-phone.
		TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Request code for the write-settings screen, kept apart from permission codes 1 to 3.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// The result code is not consulted; canWriteSettings is checked again instead, and a
		// pending ringtone request moves on to the storage-permission step.
		switch ( requestCode )
		{
			case REQ_WRITE_SETTINGS:
			{
				if ( canWriteSettings() )
				{
					if ( pendingRingtoneType != -1 && pendingRingtoneIndex != -1 )
					{
						requestRingtonePermission( pendingRingtoneType, pendingRingtoneIndex );
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Dispatches the control buttons. With a service, play pushes our playlist into it and plays
	 * its current index. Prev and next go through the service only when it plays this playlist;
	 * otherwise they just move the playlist's index and redraw. Shuffle toggles between its two
	 * modes, and repeat cycles through three, each with a toast.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null )
		{
			return;
		}

		int id = view.getId();
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;

				Intent intent = new Intent( audioService.getPlayAction(), null, Radio189277.this, audioService.getClass() );
				// Index 0 is sent when there is no playlist.
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra( "net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position );
				intent.putExtra( "net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
			if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					startService( new Intent( audioService.getPauseAction(), null, Radio189277.this, audioService.getClass() ) );
				}
			}
			else
				if ( id == R.id.stop )
				{
					if ( audioService != null )
					{
						startService( new Intent( audioService.getStopAction(), null, Radio189277.this, audioService.getClass() ) );
					}
				}
				else
					if ( id == R.id.prev )
					{
						if ( isPlayingThisPlaylist() )
						{
							startService( new Intent( audioService.getPreviousAction(), null, Radio189277.this, audioService.getClass() ) );
						}
					else
						{
							if ( playlist != null )
							{
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if ( adapter != null )
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
							}
						}
					}
					else
						if ( id == R.id.next )
						{
							if ( isPlayingThisPlaylist() )
							{
								startService( new Intent( audioService.getNextAction(), null, Radio189277.this, audioService.getClass() ) );
							}
							else
							{
								if ( playlist != null )
								{
									playlist.next( Playlist.AdvanceMode.MANUAL );
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if ( adapter != null )
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
								}
							}
						}
						else
							if ( id == R.id.indicator_shuffle )
							{
								Playlist.ShuffleMode mode;
								if ( getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
								{
									mode = Playlist.ShuffleMode.SHUFFLE;
									setPlaylistMode( mode, getString( R.string.audio_shuffle_is_on ) );
								}
								else
								{
									mode = Playlist.ShuffleMode.SEQUENTIAL;
									setPlaylistMode( mode, getString( R.string.audio_shuffle_is_off ) );
								}
							}
							else
								if ( id == R.id.indicator_repeat )
								{
									// Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
									// ALL_TRACKS back to OFF. Without a playlist the cycle starts
									// from OFF, so the first tap selects ONE_TRACK.
									Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
									switch ( mode )
									{
										case OFF:
										{
											mode = Playlist.RepeatMode.ONE_TRACK;
											String modeMessage = getString( R.string.repeating_current_song );
											setRepeatMode( mode, modeMessage );
											break;
										}
										case ONE_TRACK:
										{
											mode = Playlist.RepeatMode.ALL_TRACKS;
											String modeMessage = getString( R.string.repeating_all_songs );
											setRepeatMode( mode, modeMessage );
											break;
										}
										case ALL_TRACKS:
										{
											mode = Playlist.RepeatMode.OFF;
											String modeMessage = getString( R.string.repeat_is_off );
											setRepeatMode( mode, modeMessage );
											break;
										}
										default:
										{
											break;
										}
									}
								}
	}

	private boolean isCachedFileAvailable( String filename )
	{
		// False without the cache service or a file name; otherwise true only if a file exists at
		// the cache service's path for that name.
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File( audioCacheService.getCachePath( filename ) ).exists();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the playback state,
	 * off the main thread, and redraws the list when anything changed. Its activity field must be
	 * set before execute because doInBackground dereferences it. With an audio service it also
	 * starts queued downloads on unmetered networks, sets STOPPED on stale PLAYING or STREAMING
	 * rows, and marks the current row STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio189277 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if ( playlist != null && activity.audioCacheService != null )
			{
				// A record counts as downloaded only when the network is reported connected and
				// the file exists; a downloaded record failing either check is unflagged.
				boolean mediaReady = NetworkUtils.isConnected();
				boolean downloadAllowed = NetworkUtils.isUnmetered();

				if ( activity.audioService != null )
				{
					// current is false when the service plays another list, which turns off the
					// current-row marking below.
					boolean current = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentItem = current ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int count = activity.playlist.size();
					for ( int position = 0; position < count && !isCancelled(); position++ )
					{
						AudioItem item = activity.playlist.getItem( position );
						if ( item != null )
						{
							String uri = item.uri;
							boolean same = item.isSameAs( currentItem );

							if ( activity.audioCacheService.isTracked( uri ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );

								// Three cases: a record flagged downloaded whose file is gone is
								// unflagged; a DOWNLOADED state without the flag is either flagged
								// (file present) or reset to NONE; any other record is left to the
								// download and playing checks.
								if ( cacheItem.downloaded )
								{
									if ( !( mediaReady && activity.isCachedFileAvailable( cacheItem.fileName ) ) )
									{
										activity.audioCacheService.setItemDownloaded( uri, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( mediaReady && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										activity.audioCacheService.setItemDownloaded( uri, true );
									}
									else
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if ( downloadAllowed && cacheState == CacheItem.CacheState.QUEUED )
								{
									if ( item.isCacheable() && !item.type.isLiveStream() )
									{
										activity.audioCacheService.download( item.uri );
									}
								}
								else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING ) && ( !current || !same ) )
								{
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}

							if ( current && same )
							{
								AudioService audioService = activity.audioService;
								if ( audioService.isPlaying() )
								{
									if ( audioService.isStreaming() )
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
									}
									else
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
									}
									changed = true;
								}
								else if ( audioService.isPaused() )
								{
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded flags are reconciled; continue
					// skips rows that need no change, so they leave changed false.
					int count = activity.playlist.size();
					for ( int position = 0; position < count && !isCancelled(); position++ )
					{
						AudioItem item = activity.playlist.getItem( position );
						if ( item != null )
						{
							String uri = item.uri;
							if ( activity.audioCacheService.isTracked( uri ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );

								if ( cacheItem.downloaded )
								{
									if ( mediaReady && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded( uri, false );
								}
								else
								{
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}

									if ( mediaReady && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										activity.audioCacheService.setItemDownloaded( uri, true );
									}
									else
									{
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			// Runs on the main thread and redraws only after a run that was not cancelled and
			// changed something.
			Boolean changed = (Boolean) result;

			if ( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static String getEventName()
	{
		// Lower-cases "Radio" and appends "_event", giving radio_event.
		String name = "Radio".toLowerCase() + "_event";

		return name;
	}

	/**
	 * Clears the pending fetch, then on the handler's thread replaces progress dialog 3 with info
	 * dialog 2, which gets fresh text and a scroll offset back at the top.
	 */
	private void showTrackInfo( final AudioItem item, final ShoutcastInfo result )
	{
		pendingTask = null;
		pendingTrackItem = null;

		if ( mainHandler != null )
		{
			mainHandler.post( new Runnable()
			{
				public void run()
				{
					removeDialog( 3 );
					setTrackInfo( item, result );
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( 2 );

					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Fills the dialog fields. Artist, album and year are set blank here, so only the title,
	 * Shoutcast stats and description can appear. With real Shoutcast data the song is added under
	 * the title after a blank line; for example, station S and song T give S, two line separators,
	 * then T. The stats list status, listeners, peak, maximum and bitrate, one per line.
	 */
	private void setTrackInfo( AudioItem item, ShoutcastInfo result )
	{
		String text;
		// The comparison with ShoutcastInfo.empty() is by reference.
		if ( result != null && result != ShoutcastInfo.empty() )
		{
			String newline = System.getProperty( "line.separator" );
			trackInfoTitle = result.getSongTitle().length() > 0 ?
				item.title + newline + newline + result.getSongTitle() :
				item.title;

			text = getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
			text += newline;
			text += getString( R.string.metadata_current_listeners, Integer.valueOf( result.currentListeners ), Integer.valueOf( result.uniqueListeners ) );
			text += newline;
			text += getString( R.string.metadata_peak_listeners, Integer.valueOf( result.peakListeners ) );
			text += newline;
			text += getString( R.string.metadata_max_listeners, Integer.valueOf( result.maxListeners ) );
			text += newline;
			text += getString( R.string.metadata_bitrate, Integer.valueOf( result.bitrate ) );
		}
		else
		{
			trackInfoTitle = item.title;
			text = "";
		}

		trackInfoShoutcast = text;
		trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml( String html )
	{
		// True for any non-null URL other than the one last marked bad; while lastBadHtml is null,
		// every non-null URL passes.
		return html != null && !html.equals( lastBadHtml );
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, separated by commas, appends
	 * the URI after a space for remote items, and uses the bare URI when there is no title. The
	 * result is always wrapped in listening_to. Example: title T, artist A, no album, year Y and
	 * remote URI u give "T (A, Y) u" inside listening_to.
	 */
	private String describeItem( AudioItem item )
	{
		String text = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean isArtistOk = artist != null && artist.length() > 0;
				boolean isAlbumOk = album != null && album.length() > 0;
				boolean isYearOk = year != null && year.length() > 0;

				if ( isArtistOk || isAlbumOk || isYearOk )
				{
					String extras = "";

					if ( isArtistOk )
					{
						extras = artist;
					}
					if ( isAlbumOk )
					{
						extras += ( extras.length() > 0 ? ", " : "" ) + album;
					}
					if ( isYearOk )
					{
						extras += ( extras.length() > 0 ? ", " : "" ) + year;
					}

					title = title + " (" + extras + ")";
				}

				if ( item.isRemote() )
				{
					text = ( title.length() > 0 ? title + " " : title ) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
				{
					text = item.uri;
				}
			}
		}

		return getString( R.string.listening_to, text );
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds both services, unregisters the three receivers and stops the blink with the time
	 * left visible. Dropping the cached title and seek-bar views makes later updates look them up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistExpandable )
		{
			if ( !Radio189277_PlaylistManager.isSaving( this ) )
			{
				savePlaylist();
			}
		}

		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		if ( serviceBound )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		if (blinkTimer != null) blinkTimer.stop();
		if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Creates the managed dialogs. Dialog 3 is an indeterminate progress dialog whose cancel also
	 * cancels the fetch. Dialog 2 is the info dialog built around a freshly inflated
	 * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll from; OK
	 * and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch ( id )
		{
			case 3:
			{
				ProgressDialog pd = new ProgressDialog( this );
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// State is cleared only while a task is running; removeDialog makes the
						// next showDialog(3) build the dialog anew.
						if ( pendingTask != null )
						{
							pendingTask.cancel( true );
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog( 3 );
						}
					}
				} );
				dialog = pd;
				break;
			}
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from( this );
				trackInfoView = factory.inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( this ).
					setTitle( R.string.track_info_dialog_title ).
					setView( trackInfoView ).
					setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int whichButton )
						{
							showingTrackInfo = false;
						}
					} ).
					setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} ).
					create();
				break;
			}
		}

		if ( dialog == null )
		{
			dialog = super.onCreateDialog( id );
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 3 it starts the fetch for
	 * pendingTrackItem. Live streams use ShoutcastInfoTask unless their URL was marked bad, in
	 * which case the info dialog opens at once with empty data. Assets are opened from the
	 * playlist folder for AssetInfoTask, and other items use StreamInfoTask. With no pending item
	 * the progress dialog is simply removed.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if ( id == 3 )
		{
			final AudioItem item = pendingTrackItem;
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					if ( isNewHtml( item.uri ) )
					{
						pendingTrackItem = item;

						ShoutcastInfoTask.DialogListener listener = new ShoutcastInfoTask.DialogListener()
						{
							@Override
							public void onShoutcastInfo( ShoutcastInfo mediaResult )
							{
								showTrackInfo( item, mediaResult );
							}

							// Only -3 and -1 keep the URL as bad, so it is not asked again.
							@Override
							public void onStatus( String html, int result )
							{
								if ( result == -3 || result == -1 )
								{
									lastBadHtml = html;
								}
							}
						};

						ShoutcastInfoTask task = new ShoutcastInfoTask( listener );
						pendingTask = task;
						task.execute( new String[]{item.uri} );
					}
					else
					{
						showTrackInfo( item, ShoutcastInfo.empty() );
					}
				}
				else
				{
					pendingTrackItem = item;

					TrackInfoTaskListener listener = new TrackInfoTaskListener( this, item );

					if ( item.isAsset() )
					{
						AssetInfoTask task = new AssetInfoTask( listener );
						pendingTask = task;

						try
						{
							String assetPath = item.uri;
							// Without a playlist the default folder is used. A non-empty folder is
							// joined to the URI with a slash, so folder F and URI x.mp3 give
							// F/x.mp3.
							String folder = playlist != null ? playlist.folder : "Radio189277/radio_playlist_480537_260045_189277";
							if ( folder != null && !"".equals( folder ) )
							{
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor fd = getAssets().openFd( assetPath );
							task.execute( new AssetFileDescriptor[]{ fd } );
						}
						catch ( IOException e )
						{
							// A missing or unreadable asset still opens the info dialog, filled
							// from the item alone.
							e.printStackTrace();

							pendingTask = null;
							pendingTrackItem = null;
							if ( mainHandler != null )
							{
								mainHandler.post( new Runnable()
								{
									public void run()
									{
										removeDialog( 3 );
										setTrackInfo( item, null );
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog( 2 );
									}
								} );
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask( listener );
						pendingTask = task;
						task.execute( new String[]{item.uri} );
					}
				}
			}
			else
			{
				if ( mainHandler != null )
				{
					mainHandler.post( new Runnable()
					{
						public void run()
						{
							removeDialog( 3 );
						}
					} );
				}
			}
		}
		else
			if ( id == 2 )
			{
				// Each section (artist, album, year, Shoutcast, description) shows its heading,
				// divider line and text only when the text is non-empty; otherwise all three are
				// set to GONE.
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{
						TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
						if ( textView != null )
						{
							// An empty or null title shows track_has_no_title.
							String titleText = trackInfoTitle != null &&
								trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString( R.string.track_has_no_title );
							textView.setText( titleText );
						}

						View header = trackInfoView.findViewById( R.id.artist_heading );
						View line = trackInfoView.findViewById( R.id.artist_line );
						textView = (TextView) trackInfoView.findViewById( R.id.artist_text );

						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
						{
							if ( header != null )
							{
								header.setVisibility( View.VISIBLE );
							}
							if ( line != null )
							{
								line.setVisibility( View.VISIBLE );
							}
							if ( textView != null )
							{
								textView.setText( trackInfoArtist );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( header != null )
							{
								header.setVisibility( View.GONE );
							}
							if ( line != null )
							{
								line.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						header = trackInfoView.findViewById( R.id.album_heading );
						line = trackInfoView.findViewById( R.id.album_line );
						textView = (TextView) trackInfoView.findViewById( R.id.album_text );

						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
						{
							if ( header != null )
							{
								header.setVisibility( View.VISIBLE );
							}
							if ( line != null )
							{
								line.setVisibility( View.VISIBLE );
							}
							if ( textView != null )
							{
								textView.setText( trackInfoAlbum );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( header != null )
							{
								header.setVisibility( View.GONE );
							}
							if ( line != null )
							{
								line.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						header = trackInfoView.findViewById( R.id.year_heading );
						line = trackInfoView.findViewById( R.id.year_line );
						textView = (TextView) trackInfoView.findViewById( R.id.year_text );

						if ( trackInfoYear != null && trackInfoYear.length() > 0 )
						{
							if ( header != null )
							{
								header.setVisibility( View.VISIBLE );
							}
							if ( line != null )
							{
								line.setVisibility( View.VISIBLE );
							}
							if ( textView != null )
							{
								textView.setText( trackInfoYear );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( header != null )
							{
								header.setVisibility( View.GONE );
							}
							if ( line != null )
							{
								line.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						header = trackInfoView.findViewById( R.id.shoutcast_heading );
						line = trackInfoView.findViewById( R.id.shoutcast_line );
						textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
						{
							if ( header != null )
							{
								header.setVisibility( View.VISIBLE );
							}
							if ( line != null )
							{
								line.setVisibility( View.VISIBLE );
							}
							if ( textView != null )
							{
								textView.setText( trackInfoShoutcast );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( header != null )
							{
								header.setVisibility( View.GONE );
							}
							if ( line != null )
							{
								line.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						header = trackInfoView.findViewById( R.id.description_heading );
						line = trackInfoView.findViewById( R.id.description_line );
						textView = (TextView) trackInfoView.findViewById( R.id.description_text );

						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
						{
							if ( header != null )
							{
								header.setVisibility( View.VISIBLE );
							}
							if ( line != null )
							{
								line.setVisibility( View.VISIBLE );
							}
							if ( textView != null )
							{
								textView.setText( trackInfoDescription );
								textView.setVisibility( View.VISIBLE );

								// Only the description branch restores the scroll offset. Posting
								// defers scrollTo until after layout, when the scroll view has
								// content to scroll.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
								if ( scrollView != null )
								{
									scrollView.post( new Runnable()
									{
										public void run()
										{
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									} );
								}
							}
						}
						else
						{
							if ( header != null )
							{
								header.setVisibility( View.GONE );
							}
							if ( line != null )
							{
								line.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}
					}
				}
			}
	}

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
	 * marks a bind that is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect it stores the cache service, sets cacheBound, then calls selectFile with
	 * audio_cache.dat and loadAndMerge with Radio189277_cache.dat, in that order. A disconnect
	 * clears cacheBound and pendingCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();

			cacheBound = true;
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.loadAndMerge( "Radio189277_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			pendingCache = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

}
