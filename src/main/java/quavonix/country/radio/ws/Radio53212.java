/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound alongside for download and cache state. onStart binds both services
 * and registers local broadcast receivers, and onStop undoes both after saving the playlist and
 * the list position. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded, expanded and saved by the Radio53212_PlaylistManager service. That service
 * reports back by broadcast, and the receiver replaces m_playlist and hands it to the audio
 * service. Context menu actions, track-info dialogs and ringtone setting with its permission round
 * trips all key off the track position, while a CacheSyncTask reconciles per-track cache state in
 * the background.
 */
package quavonix.country.radio.ws;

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
 * Serves as the click listener for the player buttons and as the list adapter's item-click and
 * context-menu listener, so row taps, row context menus and control clicks all come back to
 * methods of this class.
 */
@SuppressWarnings("WeakerAccess")
public class Radio53212 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Its adapter is an AudioListAdapter created on the first refreshTrackList call; playTrack and
	 * onServiceConnected cast the adapter to that type.
	 */
	protected RecyclerView m_trackList;
	/**
	 * Used to scroll back to the saved KEY_LIST_INDEX in refreshTrackList and to read the first
	 * fully visible row in savePlaybackState.
	 */
	protected LinearLayoutManager m_layoutManager;
	/**
	 * The playlist on screen. onServiceConnected can swap it for the service's own copy, and the
	 * playlist receiver swaps it for the manager's current playlist. CacheSyncTask also reads it
	 * from its background thread.
	 */
	private Playlist m_playlist;
	/**
	 * Non-null only while the options menu holds the refresh item; startRefreshProgress falls back
	 * to setting m_progressPending when it is null.
	 */
	private MenuItem m_refreshItem;
	private LocalBroadcastManager m_broadcastManager;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver m_receiver;
	private SetRingtoneReceiver m_setRingtoneReceiver;
	private PlaylistManagerReceiver m_playlistReceiver;
	private int m_toolbarColor;

	// Player controls
	private ImageButton m_playButton;
	private ImageButton m_pauseButton;
	private ImageButton m_stopButton;
	private TextView m_trackTitleView;
	private SeekBar m_seekBar;
	private TextView m_timeCurrentView;
	/**
	 * m_serviceBound turns true once the playback connection fires. m_serviceBinding marks a bind
	 * request already sent, so onStart and playTrack do not bind again. onStop unbinds if either
	 * is set and clears both.
	 */
	private boolean m_serviceBound = false;
	private boolean m_serviceBinding = false;

	/**
	 * URL of the last live item whose statistics fetch failed or came back empty; hasNewHtml skips
	 * a new fetch for that URL. Declared volatile so a write from any thread is seen by later
	 * reads.
	 */
	volatile String m_lastBadHtml;
	/**
	 * True when the track resources need expansion by the playlist manager. In that case the
	 * playlist is loaded, expanded and saved through that service rather than built in onCreate.
	 * The flag is kept in the saved instance state.
	 */
	private boolean m_playlistExpandable;
	/**
	 * When true, a service connection or list refresh starts track 0 and then clears the flag;
	 * m_autoPlayTrack takes precedence over it.
	 */
	private boolean m_autoPlayFirst;

	/**
	 * The first three keys go to the activity's preferences in savePlaybackState and
	 * refreshTrackList; the rest are Bundle keys for onSaveInstanceState and onCreate. Changing a
	 * string means values saved under the old key are no longer found.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * An item ID equal to this is not a track position, so onContextItemSelected hands the item to
	 * the superclass.
	 */
	private static final int STATE_NONE = (-1);

	/**
	 * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * 60 * 60 * 1000 * 24 = 86,400,000 ms, well within int range. REFRESH_MILLISECS is the maximum
	 * age passed to loadPlaylist when the saved playlist is reused.
	 */
	private static final int DAY_IN_MILLISECS = 60 * 60 * 1000 * 24;
	private static final int REFRESH_MILLISECS = DAY_IN_MILLISECS;
	/**
	 * Resolved once in onCreate and used for the fallback share text when a track cannot be
	 * described.
	 */
	int m_appLabelId = (-1);
	/**
	 * Each of these values is used both as the permission request code and as the selector of the
	 * ringtone type. CAPTURE maps to TYPE_RINGTONE, PHOTO to TYPE_NOTIFICATION and TRACK to
	 * TYPE_ALARM, so they must stay distinct from one another and from
	 * REQUEST_REQUEST_WRITE_SETTINGS.
	 */
	private static final int REQUEST_ACTION_CAPTURE = 1;
	private static final int REQUEST_ACTION_PHOTO = 2;
	private static final int REQUEST_ACTION_TRACK = 3;
	/**
	 * Together these hold the ringtone type and row waiting on a permission answer; -1 in either
	 * means nothing is pending. Every outcome path resets both.
	 */
	private int m_pendingRequestCode = (-1);
	private int m_pendingItemIndex = (-1);
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the ringtone flow.
	 */
	private static final int REQUEST_REQUEST_WRITE_SETTINGS = 50;

	private static final String KEY_STATUS_TEXT = "StatusText";

	// Parent-checking
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType m_playerMode = PlayerType.STREAM;

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
	 * scroll view to keep the description's scroll position.
	 */
	private View m_trackInfoView;
	/**
	 * The track-info texts live in fields and in the saved Bundle so the dialog can be refilled
	 * after recreation without fetching again.
	 */
	int m_trackInfoScrollY;
	String m_trackInfoTitle;
	String m_trackInfoAlbum;
	String m_trackInfoArtist;
	String m_trackInfoYear;
	String m_trackInfoShoutcast;
	String m_trackInfoDescription;
	/**
	 * The item whose info is being fetched. Fetch callbacks compare against it by identity, so
	 * setting it to null or to another item makes late results be dropped.
	 */
	AudioItem m_pendingTrack;
	boolean m_showingTrackInfo;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask m_currentTask;
	private Toast m_toast = null;
	/**
	 * Set when a refresh spinner is wanted before the menu exists; onCreateOptionsMenu starts the
	 * spinner once the refresh item is found.
	 */
	private boolean m_progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is set for expandable playlists.
	 */
	private boolean m_refreshPending;
	private int m_textColor = (0xdfffffff);
	private int m_controlColor = (0xdfffffff);
	/**
	 * Last text passed to setTrackTitle. It is saved and restored, and the Stopped and
	 * text-changed handlers compare it with the no_track string.
	 */
	private String m_statusText;

	// Context menu options
	private boolean m_ringtoneEnabled = false;
	/**
	 * These flags gate both the context menu entries and their handlers; with ringtone,
	 * notification and alarm false, only track info and share rows are added.
	 */
	private boolean m_notificationEnabled = false;
	private boolean m_alarmEnabled = false;
	private boolean m_shareEnabled = true;
	private boolean m_shareMenuEnabled = true;

	// Service connections
	private AudioService m_audioService;
	/**
	 * m_audioService and m_audioCacheService are taken from the binders in the connection
	 * callbacks, so they stay null until each service connects.
	 */
	private AudioCacheService m_audioCacheService;
	private boolean m_cacheBound;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean m_retainingInstance;
	private CacheListener m_statusCallback;

	/**
	 * At most one sync task is referenced; syncCache cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask m_cacheTask;
	/**
	 * On connect it adopts the service's copy of the same playlist, so both share one object and
	 * current index. Otherwise it gives the service this playlist. After that it starts any
	 * requested auto-play.
	 */
	private ServiceConnection m_playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceReference.get() may return null, which is why the following steps check
			// m_audioService before use.
			m_audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			m_serviceBound = true;
			// Runs first to catch up on any playback state changes broadcast before the binding
			// existed.
			updateNowPlaying();
			if(m_audioService != null && isPlayingThisPlaylist()
				&& m_audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if(m_playlist != null && m_audioService != null) {
				Playlist servicePlaylist = m_audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {

					// Take over the service's copy of the same playlist
					if(m_playlist.isSamePlaylist(servicePlaylist)) {
						// Replacing the local object with the service's means later index changes
						// in either place stay in step.
						m_playlist = servicePlaylist;
						m_audioService.playerType = 3;
						m_audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)m_trackList.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service had no non-empty playlist, so this activity's list becomes the
					// service's.
					m_audioService.setPlaylist(m_playlist);
					m_audioService.playerType = 3;
					m_audioService.setAutoPlay(false);
				}
				// A track index from the launching intent wins over first-track auto-play; the
				// return skips the m_autoPlayFirst check, which is cleared here as well.
				if(m_autoPlayTrack >= 0) {
					playTrack(m_autoPlayTrack);
					m_autoPlayTrack = (-1);
					m_autoPlayFirst = false;
					return;
				}
				if(m_autoPlayFirst) {
					playTrack(0);
					m_autoPlayFirst = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; m_audioService keeps its last reference until onDestroy.
			m_serviceBound = false;
		}
	};

	/**
	 * Once connected it points the cache service at its data files and preloads this activity's
	 * cache file. It then runs syncCache so row cache states match the playlist.
	 */
	private ServiceConnection m_cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			m_cacheBound = true;
			m_audioCacheService.setCurrent("audio_cache.dat");
			m_audioCacheService.preload("Radio53212_cache.dat");
			syncCache();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_cacheBound = false;
			m_statusCallback = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; startBlinking runs it while
	 * playback is paused and stopBlinking leaves the view visible.
	 */
	private BlinkTimer m_blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(m_timeCurrentView != null) {
				m_timeCurrentView.setVisibility(m_timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				m_timeBlinkOn = !m_timeBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second while it reports playing. It posts itself on the
	 * seek bar if present, else on the time view, and onStop removes it from both.
	 */
	private Runnable m_progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(m_audioService != null) {
				if(m_seekBar != null) {
					int seekPos = m_audioService.getPosition();
					// A position of -1 means the service has no position, so the display shows
					// 0:00 instead of a formatted time.
					if(seekPos != -1) {
						m_seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						m_seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					// Rescheduling only while playing ends the polling chain on pause or stop;
					// updateNowPlaying starts a new chain when playback resumes.
					if(m_audioService.isPlaying()) {
						m_seekBar.postDelayed(m_progressUpdater, 1000);
					}
				}
				else {
					int seekPos = m_audioService.getPosition();
					if(seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					}
					else {
						setTimeText("0:00");
					}
					if(m_audioService.isPlaying()) {
						m_timeCurrentView.postDelayed(m_progressUpdater, 1000);
					}
				}
			}
		}
	};

	private boolean m_timeBlinkOn = false;
	/**
	 * A Handler built without a Looper binds to the thread that creates the activity, so the
	 * posted dialog and toast work in this class runs there.
	 */
	private final Handler m_handler = new Handler();
	private int m_autoPlayTrack = (-1);
	/**
	 * Captured in onCreate from the default display.
	 */
	private int m_displayRotation = (-1);

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Always yields "radio_event", because "Radio" is lower-cased before the suffix is added.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass runs first, and the findViewById calls below rely on the content view it
		// sets up.
		super.onCreate(savedInstanceState);

		// Get a broadcast manager
		m_broadcastManager = LocalBroadcastManager.getInstance(this);

		// The title comes from resources, so it is set before any playlist state is known.
		setToolbarTitle(R.string.Radio53212_activity_title);

		// Replace the controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// Swaps the stub's layout for radio_controls before inflating. setInflatedId(-1) lets the
		// inflated root keep the ID from its own layout. If the stub is not found, the buttons are
		// looked up directly.
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the control buttons
		if(m_playButton == null)
			m_playButton = (ImageButton)findViewById(R.id.play);
		// Buttons are looked up only when the fields are still null, and each one is given this
		// activity as listener so onClick receives its ID.
		if(m_playButton != null)
			m_playButton.setOnClickListener(this);
		if(m_pauseButton == null)
			m_pauseButton = (ImageButton)findViewById(R.id.pause);
		if(m_pauseButton != null)
			m_pauseButton.setOnClickListener(this);
		if(m_stopButton == null)
			m_stopButton = (ImageButton)findViewById(R.id.stop);
		if(m_stopButton != null)
			m_stopButton.setOnClickListener(this);

		m_trackList = (RecyclerView)findViewById(R.id.recycler);
		m_trackList.setHasFixedSize(true);
		m_layoutManager = new LinearLayoutManager(this);
		m_trackList.setLayoutManager(m_layoutManager);

		if(m_appLabelId == (-1))
			m_appLabelId = AppLabelHelper.getLabelId(this);

		// True if the track info dialog was showing or being prepared
		boolean isTrackInfoPending;
		// A restored pending track means the info fetch was interrupted, so it counts as a pending
		// dialog just like a dialog that was already showing.
		if(savedInstanceState != null) {
			isTrackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			m_showingTrackInfo = isTrackInfoPending;

			m_lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			m_pendingTrack = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if(m_pendingTrack != null) isTrackInfoPending = true;

			m_trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			m_trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			m_trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			m_trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			m_trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			m_trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			m_trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			m_statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(m_statusText != null) setTrackTitle(m_statusText);

			m_progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			m_refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			m_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			isTrackInfoPending = false;
		}

		// See if we got an Intent with an extra
		Intent intent = getIntent();
		// Auto-play extras are read only on a fresh start, so a configuration change does not
		// replay the requested track.
		if(intent != null && savedInstanceState == null) {
			m_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", (-1));
			intent.getBooleanExtra("fromNotification", false);
		}
		m_autoPlayFirst = false;

		// Set up the playlist
		if(!Radio53212_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is already loading or expanding, no new request is sent here and
			// the result arrives by broadcast instead.
			m_playlistExpandable = Playlist.isExpandable(this, R.array.Radio53212_track_types, R.array.Radio53212_track_files);
			if(m_playlistExpandable) {
				m_refreshPending = true;

				// Try to load the playlist from the last save, how old will depend
				// on whether we're showing the track info
				long age = (!m_showingTrackInfo) && (!isTrackInfoPending) ? REFRESH_MILLISECS : (0L);
				// Example: on a fresh launch the age is 86,400,000 ms, so a saved playlist up to a
				// day old is reused. When recreated with the info dialog open or pending, the age
				// is 0.
				loadPlaylist(age);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with a fixed ID, and the list is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = ("Radio53212/radio_playlist_328279_271569_53212");
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio53212_track_files, R.array.Radio53212_track_titles, R.array.Radio53212_track_descriptions,
					R.array.Radio53212_track_types);
				tracks.source = (Playlist.PlaylistSource.AUTOMATIC);
				tracks.shuffleMode = (getShuffleMode());
				tracks.repeatMode = (Playlist.RepeatMode.OFF);
				tracks.ownerClassName = (getClass().getName());
				m_playlist = tracks.build();
				refreshTrackList();
			}
		}
		else {
			if(savedInstanceState == null) {
				// The expandable flag comes from the Bundle on recreation, so it is recomputed
				// only on a fresh start.
				m_refreshPending = m_playlistExpandable = Playlist.isExpandable(this, R.array.Radio53212_track_types, R.array.Radio53212_track_files);
			}

			// Get the refresh progress going
			if(Radio53212_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) m_displayRotation = display.getRotation();

		// -1 tells applyToolbarColors to resolve the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. If the menu has not been built
	 * yet, the request is remembered in m_progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if(m_refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(m_refreshItem);
			m_progressPending = false;
		}
		else m_progressPending = true;
	}

	/**
	 * Also clears m_progressPending, so a spinner requested before the menu existed will not start
	 * later.
	 */
	private void stopRefreshProgress() {
		if(m_refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(m_refreshItem);
		m_progressPending = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				// Only the empty layout is built here; onPrepareDialog fills in the texts on every
				// show, and both OK and cancel clear m_showingTrackInfo so the dialog is not saved
				// as showing.
				m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(m_trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							m_showingTrackInfo = false;
						}
					}).create();

			// Cancelling the progress dialog cancels the fetch and clears m_pendingTrack, so any
			// late callback fails its identity check. removeDialog makes the next show build a
			// fresh dialog.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(m_currentTask != null) {
							m_currentTask.cancel(true);
							m_currentTask = null;
							m_pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
		// is removed from the menu.
		if(m_shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// See if we should put up a refresh button
		if(m_refreshPending) {
			m_refreshItem = menu.findItem(R.id.refresh);
			if(m_progressPending) {
				startRefreshProgress();
			}
		}
		else {
			m_refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument superclass variant receives the inflater and the filled menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The item ID carries the track position and the group ID selects the action;
	 * onCreateContextMenu builds them that way. An ID of STATE_NONE (-1) is not a track and goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Example: choosing Share on row 5 arrives with item ID 5 and group 4, which goes to the
		// share case with trackIndex 5.
		int trackIndex = item.getItemId();
		if(trackIndex == STATE_NONE) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// Group 6 only records the item and shows the progress dialog; the actual fetch starts in
		// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
		if(group == 6) {
			if(m_playlist != null) {
				AudioItem audioItem = m_playlist.getItem(trackIndex);
				if(audioItem != null) {
					audioItem.source.isLive();
					m_pendingTrack = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch(group) {
			// Without write-settings access, the user is first sent to the system screen and
			// onActivityResult resumes the flow. Example: group 2 on row 3 with access already
			// granted calls requestStorageThenSetRingtone(REQUEST_ACTION_PHOTO, 3), which ends in
			// setRingtone(3, TYPE_NOTIFICATION).
			case 1: // Ringtone
				if(m_ringtoneEnabled) {
					if(canWriteSettings()) {
						requestStorageThenSetRingtone(REQUEST_ACTION_CAPTURE, trackIndex);
					}
					else {
						requestWriteSettingsThenSetRingtone(REQUEST_ACTION_CAPTURE, trackIndex);
					}
				}
				break;
			case 2: // Notification sound
				if(m_notificationEnabled) {
					if(canWriteSettings()) {
						requestStorageThenSetRingtone(REQUEST_ACTION_PHOTO, trackIndex);
					}
					else {
						requestWriteSettingsThenSetRingtone(REQUEST_ACTION_PHOTO, trackIndex);
					}
				}
				break;
			case 3: // Alarm sound
				if(m_alarmEnabled) {
					if(canWriteSettings()) {
						requestStorageThenSetRingtone(REQUEST_ACTION_TRACK, trackIndex);
					}
					else {
						requestWriteSettingsThenSetRingtone(REQUEST_ACTION_TRACK, trackIndex);
					}
				}
				break;
			// The share text comes from describeItem; when that is empty, the app label is used in
			// the listening_to string.
			case 4: // Share
				if(m_shareEnabled) {
					Intent shareIntent = null;
					if(m_playlist != null) {
						AudioItem clickedItem = m_playlist.getItem(trackIndex);
						if(clickedItem != null) {
							String text = describeItem(clickedItem);
							if(text.length() == 0) {
								text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, m_appLabelId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only downloadable, non-live items qualify. A PLAY PendingIntent for the audio
			// service, with track index, playlist ID and manager prefix, goes to the cache
			// service. It is handed to the bound cache service, or to a DOWNLOAD start intent when
			// the service is not bound.
			case 11: // Autoplay after download
				if(m_playlist != null) {
					AudioItem clickedItem = m_playlist.getItem(trackIndex);
					if(clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
						int requestCode = NotificationIds.next();
						Playlist playlist = m_playlist;
						String title = clickedItem.title;
						Intent autoplayIntentSrc = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null,
							this, AudioService.class);
						autoplayIntentSrc.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", trackIndex);
						autoplayIntentSrc.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);

						if(playlist != null) {
							autoplayIntentSrc.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", playlist.id);
						}
						autoplayIntentSrc.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
							Radio53212_PlaylistManager.getPrefix());
						if(title != null && !title.isEmpty()) {
							autoplayIntentSrc.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
						}

						// The cache service will start this, but it won't
						// have a playlist loader unless we supply one
						Intent loaderIntentSrc = Radio53212_PlaylistManager.createLoadIntent(this,
							"Radio53212_playlist.json");
						// A second PendingIntent lets the receiver start the playlist loader for
						// the saved JSON file. A fresh NotificationIds value gives it a request
						// code separate from the play intent's, so Android does not treat the two
						// as the same PendingIntent.
						autoplayIntentSrc.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loaderIntentSrc, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
							autoplayIntentSrc, 0);
						if(autoplayIntent != null) {
							if(m_audioCacheService != null) {
								m_audioCacheService.download(clickedItem.url, false, true,
									autoplayIntent);
							}
							else {

								// Queue up an item to download
								Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI",
									clickedItem.url);
								downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
								downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT",
									autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {

							// Error
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a plain download with no autoplay, either through the bound cache service or
			// a DOWNLOAD start intent.
			case 12: // Cache item
				if(m_playlist != null) {
					AudioItem clickedItem = m_playlist.getItem(trackIndex);
					if(clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {

						// Queue up an item to cache
						if(m_audioCacheService != null) {
							m_audioCacheService.queueDownload(clickedItem.url);
						}
						else {

							// Queue up an item to download
							Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI",
								clickedItem.url);
							downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; when it is not bound the choice has no
			// effect.
			case 13: // Remove from cache
				if(m_playlist != null && m_audioCacheService != null) {
					AudioItem clickedItem = m_playlist.getItem(trackIndex);
					if(clickedItem != null) {
						m_audioCacheService.cancelDownload(clickedItem.url);
					}
				}
				break;
			case 14: case 15: // Play item
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing, so they cannot interrupt a different playlist.
			case 16: // Pause
				if(m_audioService != null && m_playlist != null &&
					m_playlist.isSamePlaylist(m_audioService.getPlaylist()) &&
					m_playlist.isCurrent(trackIndex)) {
					m_audioService.playerType = 3;
					m_audioService.setAutoPlay(false);
					Intent intent = new Intent(m_audioService.getPauseAction(), null, this,
						m_audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if(m_audioService != null && m_playlist != null &&
					m_playlist.isSamePlaylist(m_audioService.getPlaylist()) &&
					m_playlist.isCurrent(trackIndex)) {
					m_audioService.playerType = 3;
					m_audioService.setAutoPlay(false);
					Intent intent = new Intent(m_audioService.getStopAction(), null, this,
						m_audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track the player seeks to 0 and the cached progress is reset. For
			// any other row only the cached progress is reset, which needs the cache service. The
			// list is redrawn only when something was reset.
			case 18: // Start over
				if(m_audioService != null && m_playlist != null) {
					boolean positionReset = false;
					boolean clickedCurrent =
						(m_playlist.isSamePlaylist(m_audioService.getPlaylist()) &&
						m_playlist.isCurrent(trackIndex));
					if(clickedCurrent) {

						// Reset the position
						m_audioService.playerType = 3;
						m_audioService.setAutoPlay(false);
						m_audioService.seekTo(0);
						if(m_audioCacheService != null) {
							m_audioCacheService.setProgress(m_playlist.getUrl(trackIndex), 0);
						}
						positionReset = true;
					}
					else if(m_audioCacheService != null) {
						m_audioCacheService.setProgress(m_playlist.getUrl(trackIndex), 0);
						positionReset = true;
					}
					if(positionReset) {
						RecyclerView.Adapter adapter = m_trackList.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes to the bound cache service or, when unbound, to a DELETE start intent
			// carrying the item URL.
			case 19: // Delete cached copy
				if(m_playlist != null) {
					AudioItem clickedItem = m_playlist.getItem(trackIndex);
					if(clickedItem != null) {
						if(m_audioCacheService != null) {
							m_audioCacheService.deleteCache(clickedItem.url);
						}
						else {
							Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", clickedItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Records the pending request, then checks storage permission. When it is missing, either a
	 * rationale dialog or the system request is shown, with the type as request code, and
	 * onRequestPermissionsResult finishes the job. With permission granted, the ringtone is set at
	 * once.
	 */
	private void requestStorageThenSetRingtone(int type, int trackIndex) {
		m_pendingRequestCode = type;
		m_pendingItemIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.
									requestPermissions(Radio53212.this,
										new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
										m_pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								m_pendingRequestCode = (-1);
								m_pendingItemIndex = (-1);
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						m_pendingRequestCode = (-1);
						m_pendingItemIndex = (-1);
					}
				});
				return;
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
				return;
			}
		}

		switch(type) {
			case REQUEST_ACTION_CAPTURE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_ACTION_PHOTO:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ACTION_TRACK:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		m_pendingRequestCode = (-1);
		m_pendingItemIndex = (-1);
	}

	/**
	 * From API 23 the app needs explicit permission to write system settings; on older versions
	 * the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * OK opens the system write-settings screen for this package; Cancel or dismissing the dialog
	 * clears the pending request.
	 */
	private void requestWriteSettingsThenSetRingtone(int type, int trackIndex) {
		m_pendingRequestCode = type;
		m_pendingItemIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
						startActivityForResult(intent, REQUEST_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						m_pendingRequestCode = (-1);
						m_pendingItemIndex = (-1);
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				m_pendingRequestCode = (-1);
				m_pendingItemIndex = (-1);
			}
		});
	}

	/**
	 * On return from the settings screen the ringtone flow resumes only if access was granted and
	 * both pending values are still set. A refusal clears them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == REQUEST_REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(m_pendingRequestCode != (-1) && m_pendingItemIndex != (-1)) {
					requestStorageThenSetRingtone(m_pendingRequestCode, m_pendingItemIndex);
				}
			}
			else {
				m_pendingRequestCode = (-1);
				m_pendingItemIndex = (-1);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The request code picks the ringtone type. An empty grantResults array, as when the request
	 * is interrupted, sets nothing, and the pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch(requestCode) {
			case REQUEST_ACTION_CAPTURE:
				if(grantResults.length > 0
					&& grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
					setRingtone(m_pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_ACTION_PHOTO:
				if(grantResults.length > 0
					&& grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
					setRingtone(m_pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ACTION_TRACK:
				if(grantResults.length > 0
					&& grantResults[0]
					== PackageManager.PERMISSION_GRANTED) {
					setRingtone(m_pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		m_pendingRequestCode = (-1);
		m_pendingItemIndex = (-1);
	}

	/**
	 * Cancels any info fetch and drops the service reference before the superclass tears down the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if(m_currentTask != null) {
			m_currentTask.cancel(true);
			m_currentTask = null;
		}
		m_pendingTrack = null;
		m_audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle cases leave handled false, so those items are also offered to the superclass
	 * after the mode change.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			// The list position is saved before expandPlaylist replaces the playlist, so it can be
			// restored when the expanded list arrives.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_all:
				if(m_playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(m_playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(m_playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Prefers the service's now-playing text, unless it is the no_track placeholder, and
			// adds the item URL when showsUrl allows. Without a service track it describes the
			// playlist's current item, and the app label is the last fallback.
			case R.id.share: {
				String text = "";
				if(m_audioService != null && m_audioService.hasTrack()) {
					String status = m_audioService.getNowPlayingText();
					if(status != null && status.length() > 0
						&& !status.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, status);
					}
					AudioItem current = m_audioService.getCurrentItem();
					if(current != null && current.showsUrl()) {
						if(text.length() > 0) text += " ";
						text += current.url;
					}
				}
				else if(m_playlist != null && m_playlist.getCurrentIndex() != (-1)) {
					text = describeItem(m_playlist.getCurrentItem());
				}
				if(text.length() == 0) {
					text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, m_appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
			}
			break;

			case R.id.stop:
				if(m_audioService != null) {
					Intent intent = new Intent(m_audioService.getStopAction(), null, this,
						m_audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if(!handled) {
			if(super.onOptionsItemSelected(item)) handled = true;
		}
		return handled;
	}

	/**
	 * Each pause saves the list position and the playlist's state and current index to
	 * preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		m_retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Each optional section, artist, album, year, station status and description, has
				// a heading, a line and a text view. All three are shown for a non-empty value and
				// set to GONE otherwise. A blank title shows track_has_no_title instead.
				if(m_showingTrackInfo && m_trackInfoView != null) {
					View view;
					TextView text;

					// Title
					text = (TextView)m_trackInfoView.findViewById(R.id.title_text);
					if(text != null) {
						text.setText((m_trackInfoTitle != null && m_trackInfoTitle.length() > 0) ?
							m_trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					view = m_trackInfoView.findViewById(R.id.artist_heading);
					View view2 = m_trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)m_trackInfoView.findViewById(R.id.artist_text);
					if(m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
						if(view != null) view.setVisibility(View.VISIBLE);
						if(view2 != null) view2.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(m_trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(view != null) view.setVisibility(View.GONE);
						if(view2 != null) view2.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

					// Album
					view = m_trackInfoView.findViewById(R.id.album_heading);
					view2 = m_trackInfoView.findViewById(R.id.album_line);
					text = (TextView)m_trackInfoView.findViewById(R.id.album_text);
					if(m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {
						if(view != null) view.setVisibility(View.VISIBLE);
						if(view2 != null) view2.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(m_trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(view != null) view.setVisibility(View.GONE);
						if(view2 != null) view2.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

					// Year
					view = m_trackInfoView.findViewById(R.id.year_heading);
					view2 = m_trackInfoView.findViewById(R.id.year_line);
					text = (TextView)m_trackInfoView.findViewById(R.id.year_text);
					if(m_trackInfoYear != null && m_trackInfoYear.length() > 0) {
						if(view != null) view.setVisibility(View.VISIBLE);
						if(view2 != null) view2.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(m_trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(view != null) view.setVisibility(View.GONE);
						if(view2 != null) view2.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

					// Shoutcast
					view = m_trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = m_trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)m_trackInfoView.findViewById(R.id.shoutcast_text);
					if(m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {
						if(view != null) view.setVisibility(View.VISIBLE);
						if(view2 != null) view2.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(m_trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(view != null) view.setVisibility(View.GONE);
						if(view2 != null) view2.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}

					// Description
					view = m_trackInfoView.findViewById(R.id.description_heading);
					view2 = m_trackInfoView.findViewById(R.id.description_line);
					text = (TextView)m_trackInfoView.findViewById(R.id.description_text);
					if(m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {
						if(view != null) view.setVisibility(View.VISIBLE);
						if(view2 != null) view2.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(m_trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Retain scroll position
							final ScrollView scrollView = (ScrollView)m_trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out the
							// text; an immediate scrollTo would act on an unmeasured view.
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, m_trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(view != null) view.setVisibility(View.GONE);
						if(view2 != null) view2.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}
				}
			}
			break;

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem pendingItem = m_pendingTrack;
				if(pendingItem != null) {
					if(pendingItem.source.isLive()) {
						// Live items fetch listener statistics unless the URL is the last one that
						// failed. Other items look up tag info from an asset file or from the
						// remote URL.
						if(hasNewHtml(pendingItem.url)) {
							m_pendingTrack = pendingItem;

							// Get the station's listener statistics
							Downloader.ResultListener listener = new Downloader.ResultListener() {
								@Override
								public void onResult(ListenerStats listenerStats) {
									if(pendingItem == m_pendingTrack) {
										// ListenerStats.empty() is compared by identity, so only
										// that shared instance marks the URL as bad; it is still
										// shown with empty stats.
										if(ListenerStats.empty() == listenerStats) {
											m_lastBadHtml = pendingItem.url;
										}
										showTrackInfo(pendingItem, listenerStats);
									}
								}

								@Override
								public void onStatus(String html, int code) {
									if(pendingItem == m_pendingTrack) {
										m_lastBadHtml = pendingItem.url;
										showTrackInfo(pendingItem, ListenerStats.empty());
									}
								}
							};
							Downloader downloader = new Downloader(listener);
							m_currentTask = downloader;
							downloader.execute(new String[]{pendingItem.url});
						}
						else {
							showTrackInfo(pendingItem, ListenerStats.empty());
						}
					}
					else {
						m_pendingTrack = pendingItem;

						// Get the track information
						InfoCallback listener = new InfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// The identity check drops results that arrive after a cancel or a
								// newer request. A null info leaves artist, album and year empty,
								// as the inline note says.
								if(pendingItem == m_pendingTrack) {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									m_currentTask = null;
									m_pendingTrack = null;
									setTrackInfo(pendingItem, ListenerStats.empty());
									// A null info (a failed lookup) leaves artist, album and year blank.
									m_trackInfoArtist = info != null ? info.artist : "";
									m_trackInfoAlbum = info != null ? info.album : "";
									m_trackInfoYear = info != null ? info.year : "";
									m_trackInfoScrollY = 0;
									m_showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							}
						};
						if(pendingItem.isAsset()) {

							// Look for a local file
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							// The task is recorded before openFd so a cancel from the dialog can
							// reach it. If opening throws, the task and pending item are cleared
							// instead.
							m_currentTask = assetTask;
							try {
								String fileName = pendingItem.url;
								String folder = m_playlist != null ? m_playlist.folder : null;
								// Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a
								// null or empty folder gives just "a.mp3".
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								m_currentTask = null;
								m_pendingTrack = null;
								// The removal and toast are posted, so they run after
								// onPrepareDialog returns. The toast message carries the item
								// title when there is one.
								if (m_handler != null) {
									m_handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											// Show the error message
											String message = "";
											String title = pendingItem.title;
											if (title != null && title.length() > 0) {
												message = title + " - ";
											}
											message += getString(R.string.error_could_not_get_selected_item);
											showToast(message);
										}
									});
								}
							}
						}
						else {
							RemoteInfoLoader loader = new RemoteInfoLoader(listener);
							m_currentTask = loader;
							loader.execute(new String[]{pendingItem.url});
						}
					}
				}
				else {
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed after this call and an error toast is shown.
					if(m_handler != null) {
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								// Show the error message
								showToast(getString(R.string.error_could_not_get_selected_item));
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the last
	 * stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(m_pendingTrack != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, m_pendingTrack);
		outState.putString(KEY_LAST_BAD_HTML, m_lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, m_showingTrackInfo);
		if(m_showingTrackInfo && m_trackInfoView != null) {
			View scrollView = m_trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				m_trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, m_trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, m_trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, m_trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, m_trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, m_trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, m_trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, m_trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", m_progressPending);
		outState.putBoolean("NeedRefreshAction", m_refreshPending);
		outState.putBoolean("PlaylistIsExpandable", m_playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, m_statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		m_retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_playerMode = (PodcastPreferences.getPlayerType(this));

		// m_serviceBinding is set before bindService so a second onStart before the connection
		// arrives does not bind twice.
		if(!m_serviceBound && !m_serviceBinding) {
			m_serviceBinding = true;
			Intent intent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, m_playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if(!m_cacheBound) {
			// bindService returns true when the bind request is accepted, so the flag means
			// "requested" until onServiceConnected sets it again on connection.
			m_cacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), m_cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(m_receiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_receiver = new AudioServiceReceiver();
			if(m_receiver != null) {
				m_broadcastManager.registerReceiver(m_receiver, filter);
			}
		}

		if(m_setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_setRingtoneReceiver = new SetRingtoneReceiver();
			if(m_setRingtoneReceiver != null) {
				m_broadcastManager.registerReceiver(m_setRingtoneReceiver, filter);
			}
		}

		if(m_playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_playlistReceiver = new PlaylistManagerReceiver();
			if(m_playlistReceiver != null) {
				m_broadcastManager.registerReceiver(m_playlistReceiver, filter);
			}
		}

		// Brings the controls up to date from a service that is already connected when the
		// activity restarts.
		updateNowPlaying();
	}

	private void updateNowPlaying() {

		// See if we missed any updates
		if(m_audioService != null && isPlayingThisPlaylist()) {
			// The title is taken from the service only when m_trackTitleView is null, as after
			// onStop or playTrack. Any previous progress callback is removed first so a single
			// polling chain runs.
			if(m_audioService.hasTrack()) {
				if(m_trackTitleView == null) {
					setTrackTitle(m_audioService.getNowPlayingText());
				}
				int seekPos = m_audioService.getPosition();
				setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
				if(m_audioService.isPlaying() && m_timeCurrentView != null) {
					m_timeCurrentView.removeCallbacks(m_progressUpdater);
					m_timeCurrentView.postDelayed(m_progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControlButtons(m_audioService.isPlaying());
		}
	}

	/**
	 * Counts as having phone service unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(
			Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			if(telephonyManager.getPhoneType()
				== TelephonyManager.PHONE_TYPE_NONE) {
				hasService = false;
			}
		}
		return hasService;
	}

	@Override
	public void onClick(View v) {

		// Do nothing if we're not set up yet
		if(v == null) return;

		// Play sends the playlist's current index, or 0 with no playlist, along with the playlist.
		// Pause and stop go straight to the service.
		switch(v.getId()) {
			case R.id.play: {
				if(m_audioService != null) {
					m_audioService.setPlaylist(m_playlist);
					m_audioService.playerType = 3;
					Intent intent = new Intent(m_audioService.getPlayAction(), null, this,
						m_audioService.getClass());
					intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", (m_playlist != null ?
						m_playlist.getCurrentIndex() : 0));
					intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

			case R.id.pause:
				if(m_audioService != null) {
					startService(new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass()));
				}
				break;

			case R.id.stop:
				if(m_audioService != null) {
					startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
				}
				break;

			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the local cursor moves and the rows are redrawn.
			case R.id.prev:
				if(isPlayingThisPlaylist()) {
					startService(new Intent(m_audioService.getPrevAction(), null, this, m_audioService.getClass()));
				}
				else if(m_playlist != null) {
					m_playlist.previous();
					RecyclerView.Adapter adapter = m_trackList.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if(isPlayingThisPlaylist()) {
					startService(new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass()));
				}
				else if(m_playlist != null) {
					m_playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = m_trackList.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
			// or mode counts as OFF.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = (m_playlist != null && m_playlist.repeatMode != null) ?
					m_playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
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
			break;
		}
	}

	/**
	 * Play and pause swap visibility, and playback counts only when it is this playlist, so
	 * another list's playback shows the play button.
	 */
	private void updateControlButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if(m_playButton == null) {
			m_playButton = (ImageButton)findViewById(R.id.play);
		}
		if(m_playButton != null) {
			if(isPlaying) {
				m_playButton.setVisibility(View.GONE);
			}
			else {
				m_playButton.setVisibility(View.VISIBLE);
			}
		}
		if(m_pauseButton == null) {
			m_pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(m_pauseButton != null) {
			if(isPlaying) {
				m_pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				m_pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean isCurrentPlaylist =
			(m_audioService != null && m_playlist != null &&
				m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
		return isCurrentPlaylist;
	}

	// Stop the time display blinking and leave it visible
	private void stopBlinking() {
		// Needs the time view as well as the blinker, so with no time view the blinker keeps its
		// current state.
		if(m_blinker != null && m_timeCurrentView != null) {
			m_blinker.stop();
			m_timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if(m_blinker != null) {
			m_blinker.start();
		}
	}

	/**
	 * The seek bar is looked up again if onStop dropped it, then reset with the time text to 0:00.
	 */
	private void resetSeekBar() {
		if(m_seekBar == null) {
			m_seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(m_seekBar != null) {
			m_seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * -1 means no swatch color, so the control bar keeps its background; the text color is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if(swatchColor != -1) {
			m_toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(
				R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(m_toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only for expandable playlists, it reads the manager's saved status. EXPANDED starts a new
	 * expansion, while SAVED reloads the saved file if it is no more than a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// See if we need a new playlist
		if(m_playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus rc = Radio53212_PlaylistManager.readStatus(this);
			if(rc == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if(rc == PlaylistStatus.SAVED) {
					loadPlaylist(REFRESH_MILLISECS);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stops the progress polling and blinking, then saves the playlist unless the manager is
	 * already busy. It cancels the sync task, unbinds, unregisters the receivers, drops the view
	 * references and collapses the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(m_seekBar != null) {
			m_seekBar.removeCallbacks(m_progressUpdater);
		}
		if(m_timeCurrentView != null) {
			m_timeCurrentView.removeCallbacks(m_progressUpdater);
		}
		if(m_blinker != null) {
			m_blinker.stop();
		}

		// Save the playlist
		if(m_playlistExpandable) {
			if(!Radio53212_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if(m_cacheTask != null) {
			m_cacheTask.cancel(true);
			m_cacheTask = null;
		}

		// Stop service bindings
		if(m_serviceBound || m_serviceBinding) {
			unbindService(m_playbackConnection);
			m_serviceBound = false;
			m_serviceBinding = false;
		}
		if(m_cacheBound) {
			unbindService(m_cacheConnection);
			m_cacheBound = false;
		}

		// Stop listening for updates
		if(m_receiver != null) {
			m_broadcastManager.unregisterReceiver(m_receiver);
			m_receiver = null;
		}
		if(m_setRingtoneReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_setRingtoneReceiver);
			m_setRingtoneReceiver = null;
		}
		if(m_playlistReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_playlistReceiver);
			m_playlistReceiver = null;
		}

		// Trim the track title view
		m_trackTitleView = null;

		// Trim the seekbar
		m_seekBar = null;

		// Trim the progress spinner animation
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * m_statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		m_statusText = title;
		if(m_trackTitleView == null) {
			m_trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(m_trackTitleView != null) {
			m_trackTitleView.setText(title);
		}
	}

	/**
	 * The time view is looked up lazily so every caller can use it before or after onStop clears
	 * other view fields.
	 */
	private void setTimeText(String message) {
		if(m_timeCurrentView == null) {
			m_timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(m_timeCurrentView != null) {
			m_timeCurrentView.setText(message);
		}
	}

	private void applyToolbarColors(int textColor) {

		// See what the theme is
		if(textColor == -1) {
			// If the theme attribute does not resolve, m_textColor keeps its previous value. The
			// play, pause and stop buttons and both text views are then tinted with m_textColor.
			int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(res != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, res));
				m_textColor = textColor;
			}
		}
		else {
			m_textColor = textColor;
		}

		// Set the text views
		m_controlColor = m_textColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(theme != 0) {
			m_controlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, theme), m_textColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if(button != null) {
			button.setColorFilter(m_textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if(button != null) {
			button.setColorFilter(m_textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(m_textColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(m_textColor);
		}
		button = (ImageView)findViewById(R.id.stop);
		if(button != null) {
			button.setColorFilter(m_textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the which argument;
	 * dismissing runs the cancel listener.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(title)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio53212_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * The manager is given a skeleton playlist with this activity's ID and modes, along with the
	 * resource array IDs and file name. It is asked to save after expanding, and the spinner
	 * starts. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"quavonix.country.radio.ws.Radio53212.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Radio53212_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.id = ("Radio53212/radio_playlist_328279_271569_53212");
		expander.source = (Playlist.PlaylistSource.AUTOMATIC);
		expander.shuffleMode = (getShuffleMode());
		expander.repeatMode = (Playlist.RepeatMode.OFF);
		expander.ownerClassName = (getClass().getName());
		Radio53212_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio53212_track_files);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio53212_track_titles);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio53212_track_descriptions);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio53212_track_types);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
			"Radio53212_playlist.json");
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The playlist reaches the manager through its static setter, not the intent, so
	 * setCurrentPlaylist must run before the SAVE intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"quavonix.country.radio.ws.Radio53212.PlaylistManager.action.SAVE",
			null, this, Radio53212_PlaylistManager.class);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME",
			"Radio53212_playlist.json");
		Radio53212_PlaylistManager.setCurrentPlaylist(m_playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if(position < 0) return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item ID is the row position and its group ID selects the action, as
	 * onContextItemSelected expects. The ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if(m_playlist != null && m_playlist.isValidIndex(position)) {
			AudioItem audioItem = m_playlist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(m_ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if(m_notificationEnabled) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if(m_alarmEnabled) {
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if(m_shareEnabled) {
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The task and pending item are cleared at once so no later callback for this request passes
	 * the identity check. The dialog swap is posted to m_handler.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		m_currentTask = null;
		m_pendingTrack = null;
		if(m_handler != null) {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, stats);
					m_trackInfoScrollY = 0;
					m_showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Example: title "Station" with song "Song" gives "Station", two line separators, then "Song".
	 * The status text lists online or offline, current and unique listeners, peak, maximum and
	 * bitrate. Empty or missing stats leave just the title and an empty status.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats) {
		String statusText;
		if(stats != null && stats != ListenerStats.empty()) {
			String separator = System.getProperty("line.separator");
			if(stats.getSongTitle().length() > 0) {
				m_trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
			}
			else {
				m_trackInfoTitle = item.title;
			}
			statusText = getString((stats.online != 0) ?
					R.string.metadata_status_online : R.string.metadata_status_offline)
				+ separator + getString(R.string.metadata_current_listeners,
					stats.currentListeners, stats.uniqueListeners)
				+ separator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
				+ separator + getString(R.string.metadata_max_listeners, stats.maxListeners)
				+ separator + getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else {
			m_trackInfoTitle = item.title;
			statusText = "";
		}
		m_trackInfoShoutcast = statusText;
		m_trackInfoArtist = "";
		m_trackInfoAlbum = "";
		m_trackInfoYear = "";
		m_trackInfoDescription = item.description;
	}

	/**
	 * Example: with m_lastBadHtml "u1", the URL "u1" gives false and "u2" gives true; a null URL
	 * always gives false.
	 */
	private boolean hasNewHtml(String originalUrl) {
		return originalUrl != null && !originalUrl.equals(m_lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the service's path for
	 * it exists on disk.
	 */
	private boolean isCached(String fileName) {
		return m_audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(m_audioCacheService.getFilePath(fileName)).exists();
	}

	// Bring the service's playlist in line with a newly loaded one
	private void syncPlaylist(Playlist playlist) {
		// If the service's playlist is the same list but differs in content, the current index is
		// carried over. The old index is kept if it still points at the service's current item;
		// otherwise that item is searched for, first as an item, then by URL. Example: the current
		// track at index 2 that now sits at 4 makes 4 current.
		if(m_audioService != null && playlist != null) {
			Playlist oldPlaylist = m_audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.prepare();
				if(!oldPlaylist.isEqualTo((Object)m_playlist)) {
					// A different playlist in the service is left alone and not replaced.
					if(!oldPlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Find the track in the new playlist that matches the one
					// being played, if any
					int curIndex = oldPlaylist.getCurrentIndex();
					if(curIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(curIndex), m_audioService.getCurrentItem())) {
						AudioItem audioItem = m_audioService.getCurrentItem();
						if(audioItem != null) {
							curIndex = playlist.indexOf(audioItem);
							if(curIndex == -1) {
								curIndex = playlist.indexOfUri(audioItem.url);
							}
						}
						else {
							curIndex = -1;
						}
					}
					if(playlist.isValidIndex(curIndex)) {
						playlist.setCurrentIndex(curIndex);
					}
				}
				// The new list takes over the service's playback state before it is handed to the
				// service.
				playlist.playbackState = m_audioService.getState();
			}
			m_audioService.setPlaylist(playlist);
			m_audioService.playerType = 3;
		}
	}

	private void refreshTrackList() {
		if(m_trackList == null)
			return;
		// The first call creates the adapter with this activity as all three listeners; later
		// calls swap in the new playlist.
		if(m_trackList.getAdapter() == null) {
			m_trackList.setAdapter(new AudioListAdapter(this, this, this, m_playlist,
				R.layout.audio_list_row_radio53212));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)m_trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(m_playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// Scrolls to the row saved by savePlaybackState, or to row 0 if none was saved.
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if(m_layoutManager != null) {
				m_layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play if intended
		if(m_playlist != null && m_audioService != null) {
			// Auto-play starts only when the service is stopped or paused on another playlist, so
			// a track already playing in this list is not restarted.
			if(m_autoPlayTrack >= 0) {
				Playlist serviceList = m_audioService.getPlaylist();
				boolean sameList = m_playlist.isSamePlaylist(serviceList);
				if(m_audioService.isStopped() ||
					(m_audioService.isPaused() && !sameList)) {
					playTrack(m_autoPlayTrack);
				}
				m_autoPlayTrack = (-1);
			}

			// Otherwise, start if intended
			else {
				if(!m_autoPlayFirst) {
					return;
				}
				Playlist serviceList = m_audioService.getPlaylist();
				boolean sameList = m_playlist.isSamePlaylist(serviceList);
				if(m_audioService.isStopped() ||
					(m_audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			m_autoPlayFirst = false;
		}
	}

	/**
	 * The item is read through the adapter, so nothing plays before refreshTrackList has set one.
	 * Nulling m_trackTitleView makes updateNowPlaying take the title from the service.
	 */
	private void playTrack(int position) {
		if(m_playlist != null) {
			m_playlist.setCurrentIndex(position);
		}
		AudioListAdapter playlistAdapter = (AudioListAdapter)m_trackList.getAdapter();
		AudioItem audioItem =
			(playlistAdapter != null) ?
				(AudioItem)playlistAdapter.getItem(position) :
				null;
		if(audioItem != null && m_audioService != null) {
			m_audioService.setPlaylist(m_playlist);
			m_audioService.playerType = 3;
			m_audioService.setAutoPlay(false);
			Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
			intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", position);
			startService(intent);
			m_trackTitleView = null;
			// Without a live binding, the same play intent is used to bind, and the connection
			// callback then updates the controls.
			if(!m_serviceBound) {
				m_serviceBinding = true;
				bindService(intent, m_playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else updateNowPlaying();
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist. A maxAge of 0 is passed as is.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("quavonix.country.radio.ws.Radio53212.PlaylistManager.action.LOAD",
			null, this, Radio53212_PlaylistManager.class);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53212_playlist.json");
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types used
	 * here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, item not live,
	 * and phone service for a ringtone. Only then is SetRingtoneService started with the item, the
	 * folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(m_playlist != null) {
				AudioItem item = null;
				if(m_playlist.isValidIndex(trackIndex)) {
					item = m_playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(item.source.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG)
							.show();
					}
					else if(!hasPhoneService() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
						intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share text, for example title "Song", album "LP", year "1999" give "Song (LP,
	 * 1999)". Without a title the URL is used. A non-empty result is wrapped in the listening_to
	 * string; otherwise it is "".
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: artist "Band" and year "1999" with no album give "Song (Band, 1999)"; a
				// year alone gives "Song (1999)".
				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						title += year;
					}
					title += ")";
				}
				description = title;
				// The URL is appended only when the item allows showing it, separated by a space.
				if(item.showsUrl()) {
					if(description.length() > 0) description += " ";
					description += item.url;
				}
			}
			else {
				String link = item.url;
				if(link != null && link.length() > 0) {
					description = item.url;
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	private void savePlaybackState() {
		if(m_layoutManager != null) {
			// A list with no fully visible row stores 0.
			int listIndex = m_layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save the current list location and playlist state
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt(KEY_LIST_INDEX, listIndex);
					if(m_playlist != null) {
						// commit writes synchronously, so the values are on disk before onPause
						// returns.
						prefsEditor.putString(KEY_PLAYER_STATE, m_playlist.playbackState.name());
						prefsEditor.putInt(KEY_CURRENT_TRACK, m_playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	// Ringtone service receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Playlist manager service receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isMatching is computed before m_playlist is replaced, so it compares the service's
			// list with the old one. getShuffleMode likewise reads the old list's mode, so shuffle
			// survives the reload while repeat resets to OFF.
			if("quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isMatching = (m_audioService != null &&
					(m_audioService.getPlaylist() == null ||
						m_audioService.getPlaylist().isSamePlaylist(m_playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio53212_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					m_playlist = newPlaylist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = shuffleMode;

					// Set playlist state in the audio player
					syncPlaylist(m_playlist);
					refreshTrackList();

					// The loaded list is saved back at once. Then, if the service had no playlist
					// or the same one, it is handed to the service, and the blinker restarts if
					// playback is paused.
					savePlaylist();
					if(isMatching) {
						m_audioService.setPlaylist(m_playlist);
						m_audioService.playerType = 3;
					}

					// Indicate to the user that the track list is current
					updateNowPlaying();

					if(m_audioService != null && isPlayingThisPlaylist()
						&& m_audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if("quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load the saved list, the list is rebuilt by
				// expansion.
				expandPlaylist();
			}
			else if("quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, but without a save here, since expandPlaylist asked the
				// manager to save after expanding. The refresh spinner stops even when no playlist
				// came back.
				boolean isMatching = (m_audioService != null &&
					(m_audioService.getPlaylist() == null ||
						m_audioService.getPlaylist().isSamePlaylist(m_playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio53212_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					m_playlist = newPlaylist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = shuffleMode;

					// Set playlist state in the audio player
					syncPlaylist(m_playlist);
					refreshTrackList();

					if(isMatching) {
						m_audioService.setPlaylist(m_playlist);
						m_audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if(!"quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "quavonix.country.radio.ws.Radio53212.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name, since valueOf throws on unknown
				// text; only ERROR_EXPANDING needs action, stopping the spinner.
				String statusStr = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Cache service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Service receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// list's playback does not change these controls.
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must hold a PlaybackState name; valueOf throws on a missing or
				// unknown value.
				String stateStr = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(stateStr)) {
					case Preparing:
						if(m_audioService != null) {
							setTrackTitle(m_audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						stopBlinking();
						if(m_seekBar != null) {
							m_seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updateControlButtons(false);
						stopBlinking();
						// The title is cleared only when it shows something other than the
						// no_track placeholder.
						if(m_statusText != null
								&& !m_statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updateControlButtons(true);
						stopBlinking();
						break;
					case Paused:
						updateControlButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change also rechecks the cache states and redraws the rows so the
				// playing indicator follows.
				syncCache();
				RecyclerView.Adapter adapter = m_trackList.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else if("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if(m_seekBar != null) {
					// A missing position extra reads as 0 and shows 0:00.
					int seekPosition = intent.getIntExtra(
							"quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					m_seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra(
							"quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra(
						"quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped and
				// the title shows real text, the new text is replaced by "".
				boolean isStopped = (m_audioService != null &&
						(m_audioService.getState() ==
								AudioService.PlaybackState.Stopped))
						&& (m_statusText != null && !m_statusText.equals(
								getString(R.string.no_track)));
				if(statusText == null || statusText.length() == 0)
					statusText = getString(R.string.no_track);
				else if(isStopped) statusText = "";
				setTrackTitle(statusText);
			}
			else if(!"quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action)
					&& "quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
				// Error messages take the place of the track title; a missing message leaves the
				// title as it was.
				String message = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Uses the local playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if(m_playlist != null) {
				return m_playlist.shuffleMode;
			}
			if(m_audioService != null) {
				return m_audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The mode is applied to both this playlist and the service's, which may be the same object,
	 * and is stored as "PLAYLIST_MODE" in the shared activity preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(m_playlist != null) {
			m_playlist.shuffleMode = mode;
		}
		Playlist playlist = null;
		if(m_audioService != null) {
			playlist = (m_audioService.getPlaylist());
		}
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}

		// Save the change in shuffle mode
		SharedPreferences prefs = getActivityPreferences();
		if(prefs != null) {
			SharedPreferences.Editor prefEd = prefs.edit();
			if(prefEd != null) {
				prefEd.putString("PLAYLIST_MODE", mode.name());
				prefEd.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("quavonix.country.radio.ws.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Like setShuffleMode, but the service applies the mode through its own setter and the name is
	 * stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(m_audioService != null) {
			m_audioService.setRepeatMode(mode);
		}
		if(m_playlist != null) {
			m_playlist.repeatMode = (mode);
		}

		// Save the change in repeat mode
		SharedPreferences prefs = getActivityPreferences();
		if(prefs != null) {
			SharedPreferences.Editor prefEd = prefs.edit();
			if(prefEd != null) {
				prefEd.putString("REPEAT_MODE", mode.name());
				prefEd.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Support toast re-use
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the visible one instead of queueing
		// behind it; null or empty messages are ignored.
		if(message != null && message.length() > 0) {
			if(m_toast == null) {
				m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(m_toast != null) {
				m_toast.setText(message);
				m_toast.show();
			}
		}
	}

	/**
	 * An AsyncTask can be executed only once, so a new task is built on each call after the
	 * previous one is cancelled.
	 */
	private void syncCache() {
		if(m_cacheTask != null) {
			m_cacheTask.cancel(true);
		}
		m_cacheTask = new CacheSyncTask();
		m_cacheTask.owner = this;
		m_cacheTask.execute();
	}

	// Cache sync task
	@SuppressWarnings("unchecked")
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and both
		 * services through it on the background thread. The Boolean result says whether any cache
		 * entry changed.
		 */
		Radio53212 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = owner.m_playlist;
			boolean rc = false;
			if(playlist != null && owner.m_audioCacheService != null) {
				// A saved entry stays saved only when isWifi() is true and its file exists.
				// Otherwise the saved flag is cleared, and a DOWNLOADED entry drops to NONE.
				boolean readable = NetworkState.isWifi();
				boolean online = NetworkState.isOnline();

				// First get the information on the playlist
				AudioService audioService = owner.m_audioService;
				if(audioService != null) {
					boolean playingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, a placeholder item from AudioItem.empty()
					// stands in for the current item in the matches checks.
					AudioItem currentItem =
						(playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int playlistCount = playlist.size();

					// Go through the playlist items
					for(int currentIndex = 0; (currentIndex < playlistCount) &&
						(!isCancelled()); currentIndex++) {
						// The loop stops early once the task is cancelled, so a newer syncCache
						// call does not wait on a full pass.
						AudioItem item = playlist.getItem(currentIndex);
						if(item != null) {
							String stationUrl = item.url;
							boolean scheduled = item.matches(currentItem);

							// See if the item is in the cache
							if(owner.m_audioCacheService.isTracked(stationUrl)) {
								CacheItem cacheItem = owner.m_audioCacheService.getCacheItem(stationUrl);

								// See if a user-initiated cache of this track is complete
								if(cacheItem.saved) {
									if(!(readable && owner.isCached(cacheItem.fileName))) {
										owner.m_audioCacheService.setSaved(stationUrl, false);
										rc = true;
									}
								}

								// Update the cache status
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(readable && owner.isCached(cacheItem.fileName)) {
										owner.m_audioCacheService.setSaved(stationUrl, true);
									}
									else {
										owner.m_audioCacheService.setStatus(stationUrl, CacheItem.CacheState.NONE);
									}
									rc = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// See if a track needs fetching because we're online
								if(online && state == CacheItem.CacheState.QUEUED)  {
									// A QUEUED entry is queued again while the device is online,
									// but only for downloadable, non-live items.
									if(item.isDownloadable() && !item.source.isLive()) {
										owner.m_audioCacheService.queueDownload(item.url);
									}
								}

								// Items no longer being played are stopped
								else if((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !scheduled)) {
									// Entries still marked PLAYING or STREAMING that are no longer
									// current are set to STOPPED.
									owner.m_audioCacheService.setStatus(stationUrl, CacheItem.CacheState.STOPPED);
									rc = true;
								}
							}

							// Reflect the state of the track being played
							if(playingThisPlaylist && scheduled) {
								// The current row gets STREAMING or PLAYING while the service
								// plays, or PAUSED while paused; any other state leaves the entry
								// untouched.
								CacheItem.CacheState state;
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
									owner.m_audioCacheService.setStatus(stationUrl, state);
									rc = true;
								}
								else if(audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
									owner.m_audioCacheService.setStatus(stationUrl, state);
									rc = true;
								}
							}
						}
					}
				}
				else {
					// With no audio service connected, only the saved and downloaded entries are
					// reconciled; play states are not changed.
					int playlistCount = playlist.size();

					// Go through the playlist items
					for(int currentIndex = 0; (currentIndex < playlistCount) &&
						(!isCancelled()); currentIndex++) {
						AudioItem item = playlist.getItem(currentIndex);
						if(item != null) {
							String stationUrl = item.url;

							// See if the item is in the cache
							if(owner.m_audioCacheService.isTracked(stationUrl)) {
								CacheItem cacheItem = owner.m_audioCacheService.getCacheItem(stationUrl);

								// See if a user-initiated cache of this track is complete
								if(cacheItem.saved) {
									if(!(readable && owner.isCached(cacheItem.fileName))) {
										owner.m_audioCacheService.setSaved(stationUrl, false);
										rc = true;
									}
								}

								// Update the cache status
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(readable && owner.isCached(cacheItem.fileName)) {
										owner.m_audioCacheService.setSaved(stationUrl, true);
									}
									else {
										owner.m_audioCacheService.setStatus(stationUrl, CacheItem.CacheState.NONE);
									}
									rc = true;
								}
							}
						}
					}
				}
			}
			else if(playlist != null) {
				AudioCacheService service = owner.m_audioCacheService;
			}
			return new Boolean(rc);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object resultAsObject) {
			// The list is redrawn only when the task was not cancelled, some entry changed and the
			// list view still exists.
			Boolean result = (Boolean)resultAsObject;

			// Update the list
			if(!isCancelled() && result && owner.m_trackList != null) {
				RecyclerView.Adapter adapter = owner.m_trackList.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
