/*
 * Runs the radio playlist screen: a list of tracks, play, pause and stop controls, a now-playing
 * title and an elapsed-time label. It binds to AudioService for playback and to AudioCacheService
 * for per-track cache records. It gets its playlist either built straight from resource arrays or
 * through Radio53183_PlaylistManager, which it drives with started-service intents and which
 * answers with local broadcasts. onStart binds both services and registers three local receivers,
 * and onStop undoes all of this, so every service or receiver field is only valid between those
 * two calls. Track details go through a progress dialog (id 3) that starts a background fetch and
 * then a details dialog (id 2). Setting a track as a ringtone, notification or alarm sound carries
 * its request through permission prompts in pendingRequestCode and pendingRequestExtra.
 */
package quavonix.country.radio.ws;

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

public class Radio53183 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Holds the track list; updatePlaylistView creates its AudioListAdapter once and afterwards
	 * only swaps the playlist inside it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * A single Toast is reused by showToast, so quick repeated mode changes replace the visible
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Overwritten from PodcastPreferences in onStart; the service calls in this class pass the
	 * literal 3 instead of reading this field.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set from a non -1 vibrant swatch colour in onToolbarSwatchReady and painted behind the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * applyThemeColor recomputes both toolbar colours; the primary one tints the play, pause and
	 * stop icons and the title and time text.
	 */
	private int toolbarPrimary = 0xdfffffff;
	private int toolbarSecondary = 0xdfffffff;
	private boolean retainingConfig;

	/**
	 * Menu item whose action view is expanded to show refresh progress; it is null before the
	 * options menu exists or when the refresh item was removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
	 * applies it once refreshItem is found, and it is kept across recreation in the saved state.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
	 * the playlist is expandable.
	 */
	private boolean needRefresh;

	/**
	 * The activity's own playlist. It is replaced by the service's instance when both describe the
	 * same playlist, and by the manager's instance after a load or expand broadcast.
	 */
	private Playlist playlist;
	private CacheListener playbackCallback;

	/**
	 * True when the track type and file arrays mark the playlist as expandable; it chooses the
	 * manager load and expand path over building the playlist directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the service and the playlist are ready; onCreate
	 * clears it, so only code outside onCreate can turn it on.
	 */
	private boolean autoPlayPending;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means no autoplay. It is
	 * reset to -1 after one use, so it fires at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide when the title is cleared.
	 */
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Local broadcast manager for the service, ringtone and playlist receivers; registration
	 * happens in onStart and removal in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one cache sync runs at a time: syncCache cancels the previous task before starting a
	 * new one, and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;

	private int displayRotation = -1;

	/**
	 * Label resource id for the app name, resolved once on first creation; the share fallback text
	 * uses it.
	 */
	int appLabelId = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index of an action waiting on
	 * a permission prompt; -1 in both means nothing is pending, and each outcome path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;

	/**
	 * serviceStarted becomes true as soon as bindService is called and serviceBound once the
	 * connection arrives; together they stop onStart from binding twice and tell onStop whether to
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioService audioService;

	/**
	 * Holds the return value of bindService, so onStop only unbinds a cache connection that was
	 * actually requested; onServiceConnected sets it true again.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCache;

	private TextView timeView;
	private TextView titleView;
	private SeekBar seekBar;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Content of the track details dialog. showTrackInfo or the asset and remote info callback
	 * fill it, onPrepareDialog renders it, and it round-trips through the saved state so the
	 * dialog can reappear after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog is up. It is saved as a
	 * parcelable; a restored non-null value makes onCreate pass a zero max age when loading the
	 * playlist.
	 */
	AudioItem pendingTrack;
	/**
	 * Running details fetch; cancelling the progress dialog or destroying the activity cancels it
	 * and clears this field.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose stats fetch reported status -1 or -3; isNewTrackInfo
	 * returns false for that URL so the fetch is skipped the next time.
	 */
	volatile String lastBadHtml;

	private static boolean initialized = true;
	/**
	 * Shared helper behind isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Flipped on every blinker tick, so the time label alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;

	// This handler is used for posting runnables that update the track info dialogs.
	private final Handler handler = new Handler();

	/**
	 * Finishes wiring the player once the bind completes: it shows the current position, starts
	 * blinking if this playlist is paused, and reconciles playlists. The service gets this
	 * activity's playlist if it has none or an empty one; if it holds the same playlist, the
	 * activity adopts the service's instance. Pending autoplay is then consumed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Reads the service instance out of the binder's reference; later uses check
			// audioService for null before calling it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			showsElapsedTime();
			refreshPlayerUi();

			// Matches the Paused branch of AudioServiceReceiver, so a screen reopened on a paused
			// track blinks straight away instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Both playlist reconciliation and autoplay need the activity playlist and the
			// service, so nothing happens here if the playlist has not arrived yet;
			// updatePlaylistView covers autoplay in that case.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Radio53183.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				} else if (Radio53183.this.playlist.isSamePlaylist(playlist)) {
					Radio53183.this.playlist = playlist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				isCacheEnabled();

				// The explicit track from the launch intent wins over autoPlayPending; both flags
				// are cleared so autoplay runs at most once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it selects the shared audio_cache.dat as current, preloads
	 * this activity's own cache file, then starts a sync so list badges match the cache records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			audioCache.setCurrent("audio_cache.dat");
			audioCache.preload("Radio53183_cache.dat");
			isCacheEnabled();
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			playbackCallback = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each tick toggles the time label's visibility; it is started when playback pauses and
	 * stopped on every other state and in onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio53183.this.timeView != null) {
				Radio53183.this.timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second for the playback position and reposts itself only while the
	 * service reports playing, so the loop ends by itself on pause or stop. It posts on the seek
	 * bar when one is shown, otherwise on the time label; onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (Radio53183.this.seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the label then reads
					// 0:00 and, when a seek bar exists, the bar still receives the -1.
					if (position != -1) {
						Radio53183.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						Radio53183.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						Radio53183.this.seekBar.postDelayed(Radio53183.this.progressUpdater, 1000);
					}
					return;
				}

				showsElapsedTime();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Fixed feature switches for this screen: no seek bar, elapsed time and now-playing text
	 * shown, audio caching off.
	 */
	private static boolean showsSeekBar() {
		return false;
	}

	private static boolean showsElapsedTime() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Looks the time label up on first use and does nothing when the inflated controls contain no
	 * such view.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Shared preferences file holding the persisted repeat and shuffle modes; the list position
	 * goes to the activity-private preferences from getPreferences instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("quavonix.country.radio.ws.AudioActivity", 0);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio53183_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the stored sound action continues
	 * through the storage permission check; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Permission granted
					if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
						applyWithStoragePermission(pendingRequestCode, pendingRequestExtra);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and sends PLAY with the current index. Prev and next
	 * go through the service only when it is playing this playlist; otherwise they just move the
	 * local cursor and redraw the list. Shuffle toggles between its two modes and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// The intent names the service class explicitly and uses the service's own
					// action string; starting it, not just binding, keeps the service running
					// after onStop unbinds.
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index falls back to 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
					intent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist also checks audioService for null, so audioService can be
				// dereferenced safely inside this branch.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first tap switches to
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	/**
	 * statusText is updated even when the title view is missing, so onSaveInstanceState still has
	 * the latest text to store.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Sets up the screen in order: inflates the control bar, wires the buttons and list, restores
	 * the saved dialog and refresh state, reads launch extras, then chooses where the playlist
	 * comes from. An expandable playlist is loaded through the manager, a plain one is built
	 * directly, and when the manager is already busy its broadcast will deliver the playlist
	 * later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio53183_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabelHelper.getLabelId(this);
		}

		boolean loading = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState character for character,
			// or the last failed stream URL is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means a details fetch was under way when the activity was torn
			// down.
			if (pendingTrack != null) {
				loading = true;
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
				setTrackTitle(statusText);	// sets statusText to same value
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Radio53183_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio53183_track_types,
					R.array.Radio53183_track_files);
			if (playlistExpandable) {
				// Load the saved copy of the playlist; a restored track info dialog forces a reload.
				needRefresh = true;
				// A zero max age replaces the 86,400,000 ms (24 hour) limit used otherwise when
				// asking the manager for the saved copy.
				long maxAge = (showingTrackInfo || loading) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// No remote tracks to expand
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio53183/radio_playlist_328279_271569_53183";
				expander = expander.withResources(this, R.array.Radio53183_track_files,
						R.array.Radio53183_track_titles,
						R.array.Radio53183_track_descriptions,
						R.array.Radio53183_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio53183_track_types,
						R.array.Radio53183_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio53183_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to resolve the primary colour from the toolbar theme attribute.
		applyThemeColor(-1);
	}

	/**
	 * Builds the two managed dialogs. Dialog 2 shows track details, and both its OK button and
	 * cancelling clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling
	 * it aborts the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							// removeDialog discards the managed instance, so the next
							// showDialog(3) builds a fresh dialog and onPrepareDialog starts a new
							// fetch.
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is promoted to an always-shown action. The refresh item is kept only when
	 * needRefresh is set, and refresh progress requested before the menu existed is applied now
	 * that refreshItem can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Add Share as an action item.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);
	}

	/**
	 * Starts the tapped track through playTrack; the index is the adapter position.
	 */
	@Override
	public final void onItemClick(int index) {
		// RecyclerView reports NO_POSITION as -1 for rows that are no longer bound.
		if (index < 0) {
			// Ignore clicks without a valid position.
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the row position as its item id and encodes the action in its group id,
	 * which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony hardware as well as the flag.
			if (ringtoneAllowed && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the playlist index and the group id is the action. Groups 1 to 3 set a sound
	 * after the write-settings and storage permission checks; group 4 shares a text label; groups
	 * 11 to 19 handle download, queueing, cancel, play, pause, stop, rewind and cache deletion;
	 * group 6 opens the details flow.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 carries no row index and goes to the base class.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				// The label lets the inner switch leave the outer one: break menuGroups jumps to
				// the final return true, while a plain break inside the inner switch (download
				// started, play) falls through to the analytics calls and return true.
				menuGroups:
				switch (groupId) {
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								applyWithStoragePermission(1, index);
								return true;
							}
							requestWriteSettingsPermission(1, index);
							return true;
						}
						break;

					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								applyWithStoragePermission(2, index);
								return true;
							}
							requestWriteSettingsPermission(2, index);
							return true;
						}
						break;

					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								applyWithStoragePermission(3, index);
								return true;
							}
							requestWriteSettingsPermission(3, index);
							return true;
						}
						break;

					case 4:
						if (shareAllowed) {
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(index);
								if (audioItem != null) {
									String label = buildTrackLabel(audioItem);
									if (label.length() == 0) {
										label = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
									}
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", label);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;

					default:
						switch (groupId) {
							case 11:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(index);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
										// Each PendingIntent gets its own request code from
										// NotificationIds, because PendingIntents that differ only
										// in extras are treated as the same one and would
										// overwrite each other.
										int requestCode = NotificationIds.next();
										Playlist currentPlaylist = this.playlist;
										String title = audioItem.title;
										Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
										playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null) {
											playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
												Radio53183_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
										}
										Intent loadIntent = Radio53183_PlaylistManager.createLoadIntent(this,
												"Radio53183_playlist.json");
										playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
										// The play PendingIntent fires once the download
										// completes. It goes straight to the bound cache service
										// when there is one, otherwise it rides on a DOWNLOAD
										// intent as the autoplay intent.
										PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (playPendingIntent != null) {
											if (audioCache != null) {
												audioCache.download(audioItem.url, false, true, playPendingIntent);
												break;
											}
											Intent downloadIntent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
											downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
											downloadIntent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT",
													playPendingIntent);
											startService(downloadIntent);
											break;
										}
										// Reached only when PendingIntent.getService returned
										// null.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuGroups;

							case 12:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(index);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
										if (audioCache != null) {
											audioCache.queueDownload(audioItem.url);
											return true;
										}
										intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
										intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
										startService(intent);
										return true;
									}
								}
								break menuGroups;

							case 13:
								if (this.playlist != null && audioCache != null) {
									AudioItem audioItem = this.playlist.getItem(index);
									if (audioItem != null) {
										audioCache.cancelDownload(audioItem.url);
										return true;
									}
								}
								break menuGroups;

							case 14:
							case 15:
								playTrack(index);
								break;

							// Pause and stop act only when the chosen row is the current track of
							// the playlist the service is playing; autoplay is turned off first.
							case 16:
								if (audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								break menuGroups;

							case 17:
								if (audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								break menuGroups;

							// Rewind: for the current track the service seeks to 0 and the stored
							// cache progress resets; for any other track only the cache progress
							// resets, which needs the cache service. The list is redrawn only if
							// something changed.
							case 18:
								if (audioService != null && this.playlist != null) {
									if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
										audioService.playerType = 3;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCache != null) {
											audioCache.setProgress(this.playlist.getUrl(index), 0);
										}
										changed = true;
									} else if (audioCache != null) {
										audioCache.setProgress(this.playlist.getUrl(index), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroups;

							case 19:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(index);
									if (audioItem != null) {
										if (audioCache != null) {
											audioCache.deleteCache(audioItem.url);
											return true;
										}
										intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", audioItem.url);
										startService(intent);
										return true;
									}
								}
								break menuGroups;

							default:
								return super.onContextItemSelected(item);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Binding and receivers are released in onStop; here only the details fetch is cancelled and
	 * the references are dropped.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share, refresh, the repeat items and stop mark the event handled. The shuffle items change
	 * the mode but leave isProcessed false, so they are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isProcessed = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isProcessed = true;
				break;

			// Example: service text "Song X" with a current track that shows its URL gives
			// listening_to("Song X") + " " + url. With no service track, the playlist's current
			// item is labelled by buildTrackLabel; an empty result falls back to the app name.
			case R.id.share:
				String trackTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0) {
						// Text equal to the no_track placeholder is not shared.
						if (!text.equals(getString(R.string.no_track))) {
							trackTitle = getString(R.string.listening_to, text);
						}
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.showsUrl()) {
						if (trackTitle.length() > 0) {
							trackTitle = trackTitle + " ";
						}
						trackTitle = trackTitle + currentTrack.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					trackTitle = buildTrackLabel(currentTrack);
				}

				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", trackTitle);
				startActivity(intent);

				isProcessed = true;
				break;

			// The list position is saved before the manager is asked to rebuild the playlist from
			// its sources.
			case R.id.refresh:
				savePlayerState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isProcessed = true;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					isProcessed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					isProcessed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					isProcessed = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				isProcessed = true;
				break;

			default:
				break;
		}
		if (isProcessed || super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Saves the list scroll position and playback state on every pause; updatePlaylistView reads
	 * the scroll position back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlayerState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 fills each section from the trackInfo fields and hides its heading, line and text
	 * when the value is empty. Dialog 3 chooses the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// The artist, album, year, stats and description sections follow the same pattern:
			// shown with text when the value is non-empty, otherwise all three views are GONE.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			// Reaching the scroll restore below needs a non-empty description and its text view;
			// the other paths return early.
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
				} else {
					return;
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				return;
			}

			// Posting defers the scroll until the dialog has been laid out, so the saved offset
			// can be applied.
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.post(new Runnable() {
					@Override
					public final void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		} else if (id == 3) {
			// Picks the source of the details: live streams fetch listener stats unless the URL
			// last failed, in which case empty stats are shown at once; asset tracks read their
			// tags from the asset file; any other track goes to RemoteInfoLoader with its URL.
			// Without a pending track the dialog removes itself.
			final AudioItem closure = pendingTrack;
			if (closure != null) {
				if (closure.source.isLive()) {
					if (isNewTrackInfo(closure.url)) {
						pendingTrack = closure;
						Downloader.ResultListener loader = new Downloader.ResultListener() {
							@Override
							public void onResult(ListenerStats result) {
								showTrackInfo(closure, result);
							}

							@Override
							public void onStatus(String html, int code) {
								// Remembering the URL on status -1 or -3 makes isNewTrackInfo skip
								// this stream the next time details are asked for.
								if (code == -1 || code == -3) {
									lastBadHtml = closure.url;
								}
							}
						};
						Downloader task = new Downloader(loader);
						trackInfoTask = task;
						task.execute(new String[]{closure.url});
						return;
					}
					showTrackInfo(closure, ListenerStats.empty());
					return;
				}

				pendingTrack = closure;
				InfoCallback loader = new InfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						// Artist, album and year come from the track's metadata, or are blank
						// without it.
						removeDialog(3);
						trackInfoTask = null;
						pendingTrack = null;
						trackInfoTitle = closure.title;
						trackInfoArtist = result != null ? result.artist : "";
						trackInfoAlbum = result != null ? result.album : "";
						trackInfoYear = result != null ? result.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = closure.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Asset paths are resolved against the playlist folder.
				if (closure.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(loader);
					trackInfoTask = task;
					try {
						String currentFile = closure.url;
						String currentFolder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = currentFolder != null && !"".equals(currentFolder)
								? currentFolder + "/" + currentFile : currentFile;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(closure, ListenerStats.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoLoader task = new RemoteInfoLoader(loader);
				trackInfoTask = task;
				task.execute(new String[]{closure.url});
				return;
			}
			// Removal is posted so it runs after onPrepareDialog returns rather than while the
			// dialog is being prepared.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types that applyWithStoragePermission passed as storage
	 * request codes; on a grant the stored playlist index becomes that kind of sound. An empty
	 * result array counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared whatever the outcome, including for request codes handled
		// by the base class.
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	/**
	 * Returning from the background refreshes an expandable playlist: EXPANDED status triggers a
	 * new expand, SAVED reloads the saved copy no older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			PlaylistStatus status;
			AdHelper.resume();
			status = Radio53183_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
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
		// Marks that the activity is being torn down for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that onCreate reads. The dialog scroll offset is read from the live
		// view, because trackInfoScrollY is only updated here.
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the details dialog is open; otherwise onCreate
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with a START intent and the cache service, then registers the
	 * service, ringtone and playlist receivers on the local broadcast manager. Each receiver field
	 * is non-null exactly while it is registered, which keeps onStart and onStop symmetric.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted is set before the connection arrives, so a second onStart or playTrack
		// does not bind again in the meantime.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent serviceIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// audioCacheBound stores whether the bind request succeeded, so onStop only unbinds a
		// connection that exists.
		if (!audioCacheBound) {
			audioCacheBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Service broadcasts covered: state, now-playing text, position, track change and error;
		// AudioServiceReceiver ignores them unless the service holds this playlist.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Order matters: the UI timers stop first, the expandable playlist is handed to the manager
	 * for saving while this.playlist is still valid, the sync task is cancelled before the cache
	 * binding goes away, and only then are the services unbound and the receivers unregistered.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// progressUpdater may be posted on either view, so it is removed from both.
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
		}

		// Save the expanded playlist unless the manager is already saving it.
		if (playlistExpandable && !Radio53183_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when either flag is set, because bindService has been called once serviceStarted
		// is true, even if onServiceConnected has not run yet.
		if (serviceBound || serviceStarted) {
			unbindService(this.playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioCacheBound) {
			unbindService(this.cacheConnection);
			audioCacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing titleView makes the next refreshPlayerUi look the view up again and reload the
		// now-playing title, since that method only sets the title while titleView is null.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A vibrant colour of -1 leaves the controls background alone; the primary colour is handed
	 * on, and -1 there means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the pending sound action first, so a permission result or the rationale dialog can
	 * still find it. Without storage permission it shows the rationale dialog or asks directly,
	 * using the sound type as the request code; with permission it sets the sound at once and
	 * clears the pending action.
	 */
	private void applyWithStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = index;

		// Writing the sound needs both the write-settings grant checked by the caller and external
		// storage permission checked here.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // OK button pushed
								ActivityCompat.requestPermissions(Radio53183.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE: // Cancel button pushed
							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				};
				showPermissionDialog(message, okClickListener, cancelListener);
				return;
			}

			// Request the permission. The result will be received in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}

		switch (requestCode) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	/**
	 * -1 resolves the primary colour from the toolbar theme attribute; if that attribute is
	 * missing, toolbarPrimary keeps its previous value. The secondary colour defaults to the
	 * primary one and is derived from the theme when it can be. The primary colour tints the play,
	 * pause and stop icons and the title and time text.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, attr));
				toolbarPrimary = themeColor;
			}
		} else {
			toolbarPrimary = themeColor;
		}
		toolbarSecondary = toolbarPrimary;
		int attrSecondary = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attrSecondary != 0) {
			toolbarSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, attrSecondary),
					toolbarPrimary);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarPrimary, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarPrimary, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarPrimary);
		}

		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(toolbarPrimary);
		}

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(toolbarPrimary, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needed no runtime grant, so it is
	 * treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Hands the manager an empty playlist template with the same id, shuffle and repeat settings
	 * as onCreate's, then sends EXPAND with the resource array ids and a request to save
	 * afterwards, and shows refresh progress. The rebuilt playlist comes back as a
	 * PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("quavonix.country.radio.ws.Radio53183.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio53183_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio53183/radio_playlist_328279_271569_53183";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The template is passed through the manager's static current-playlist slot rather than in
		// the intent.
		Radio53183_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53183_track_files);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53183_track_titles);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio53183_track_descriptions);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio53183_track_types);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53183_playlist.json");
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Shuffle mode comes from the activity playlist first, then from the service, and otherwise
	 * defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
			}
		}

		return shuffleMode;
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Only a telephony manager that reports PHONE_TYPE_NONE counts as no telephony; a missing
	 * manager counts as available.
	 */
	private boolean hasTelephony() {
		boolean available = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			available = false;
		}

		return available;
	}

	/**
	 * Asks the manager for the saved JSON playlist no older than maxAgeMillis; the reply arrives
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("quavonix.country.radio.ws.Radio53183.PlaylistManager.action.LOAD",
				null, this, Radio53183_PlaylistManager.class);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53183_playlist.json");
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". With no title the URL
	 * is used. A non-empty result is wrapped in the listening_to string; otherwise it is "".
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// More examples: title "Song" with only album "B" gives "Song (B)"; with only year
				// "1999" it gives "Song (1999)"; with none of the three it stays "Song".
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				trackLabel = title;
				// For items that show their URL, the URL is appended after a space, as in "Song
				// (A) http-url".
				if (item.showsUrl()) {
					if (trackLabel.length() > 0) {
						trackLabel = trackLabel + " ";
					}
					trackLabel = trackLabel + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackLabel = item.url;
				}
			}
		}

		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Maps the key to a file path through the cache service and checks that the file exists; false
	 * when the cache is unbound or the key is null or empty. CacheSyncTask calls it on its
	 * background thread with a record's file name.
	 */
	private boolean isCachedItem(String url) {
		boolean fileExists = false;
		if (audioCache != null && url != null && url.length() > 0) {
			String path = audioCache.getFilePath(url);
			File file = new File(path);
			fileExists = file.exists();
		}
		return fileExists;
	}

	/**
	 * Example: with lastBadHtml set to URL u, isNewTrackInfo(u) is false and any other non-null
	 * URL is true; null is always false.
	 */
	private boolean isNewTrackInfo(String url) {
		boolean newUrl = false;
		if (url != null && !url.equals(lastBadHtml)) {
			newUrl = true;
		}
		return newUrl;
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist reports as the activity's
	 * own.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Moves the playlist cursor to the index, then, if the adapter has an item there and the
	 * service is bound, gives the service this playlist with autoplay off and sends PLAY for that
	 * index. Nothing is sent while audioService is null.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is looked up through the adapter, so a missing adapter or an index the adapter
		// cannot resolve stops playback here.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
				startService(intent);
				// Forces refreshPlayerUi to reload the title for the new track.
				titleView = null;
				// Binding with the play intent covers the case where the service connection has
				// not been made; once connected, onServiceConnected refreshes the UI itself.
				if (!serviceBound) {
					this.serviceStarted = true;
					bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Stores the sound type and index, then explains why settings access is needed. OK opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * handles; cancel or dismissal clears the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int audioItemIndex) {
		pendingRequestCode = type;
		pendingRequestExtra = audioItemIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: // OK button pushed
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE: // Cancel button pushed
					default:
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		};
		showPermissionDialog(message, okClickListener, cancelListener);
	}

	/**
	 * Saves the first fully visible row, the playback state name and the current track index to
	 * activity-private preferences.
	 */
	private void savePlayerState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, and is stored as 0 so
			// scrollToPosition gets a valid index.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before a stop that
					// may follow the pause.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to save the activity playlist as Radio53183_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("quavonix.country.radio.ws.Radio53183.PlaylistManager.action.SAVE", null, this,
				Radio53183_PlaylistManager.class);
		intent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53183_playlist.json");
		// The playlist is handed over through the manager's static slot, so it has to be set
		// before the SAVE intent is sent.
		Radio53183_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Preconditions in order: external storage mounted, a playlist, a valid index, a track that is
	 * not a live stream, and telephony for ringtones. Any failure shows a toast; otherwise
	 * SetRingtoneService receives the item, its folder and the sound type.
	 */
	private void setAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLive()) {
						String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are still allowed without telephony; only the
					// ringtone type is refused.
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Applies the mode to the service and the activity playlist and persists its name under
	 * REPEAT_MODE. The options menu passes a null message, so only the repeat indicator button
	 * shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// commit writes synchronously to the shared app preferences.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both the activity playlist and the service's playlist get the mode, since they can be
	 * different objects, and the mode name is persisted under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist mgrPlaylist;
		if (audioService != null) {
			mgrPlaylist = audioService.getPlaylist();
		} else {
			mgrPlaylist = null;
		}

		if (mgrPlaylist != null) {
			mgrPlaylist.shuffleMode = playlistMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Creates the shared Toast on first use and only swaps its text afterwards.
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
	 * The same click listener serves both buttons; callers switch on the button id they receive.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the fetch state right away, then on the main handler closes the progress dialog and
	 * fills the details for a live stream. With stats, the title gets the current song and the
	 * stats section lists online status, listeners, peak, max and bitrate; without stats only the
	 * title and description are set. Artist, album and year are always blank here.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrack = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// The check compares against the object returned by ListenerStats.empty(), by
					// reference.
					if (stats != null && stats != ListenerStats.empty()) {
						String delim = System.getProperty("line.separator");
						String description = stats.getSongTitle();
						// Example: title "Jazz FM" and song "Blue" give "Jazz FM", a blank line,
						// then "Blue"; an empty song title leaves just "Jazz FM".
						trackInfoTitle = description.length() > 0
								? item.title + delim + delim + description
								: item.title;

						// Each stats line ends with the platform line separator; bitrate comes
						// last with none.
						String statsText = getString(stats.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ delim;
						statsText = statsText + getString(R.string.metadata_current_listeners,
								Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
								+ delim;
						statsText = statsText + getString(R.string.metadata_peak_listeners,
								Integer.valueOf(stats.peakListeners)) + delim;
						statsText = statsText + getString(R.string.metadata_max_listeners,
								Integer.valueOf(stats.maxListeners)) + delim;
						statsText = statsText + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
						trackInfoShoutcast = statsText;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(item.url);
				}
			});
		}
	}

	/**
	 * Hands source to the service while keeping the service's current track. When the service
	 * holds a different object for the same playlist, the current index is carried over to source,
	 * and the playback state is copied, before source replaces it. When the service holds an
	 * unrelated playlist, nothing is handed over.
	 */
	private void syncServicePlaylist(Playlist source) {
		if (audioService != null && source != null) {
			Playlist target = audioService.getPlaylist();
			if (target != null) {
				Playlist.prepare();
				// If the service's playlist equals the activity playlist, the index search is
				// skipped.
				if (!target.isEqualTo(playlist)) {
					// Playback of a different playlist is left untouched.
					if (!target.isSamePlaylist(source)) {
						return;
					}
					int index = target.getCurrentIndex();
					// The service's own index is trusted only if it still points at the item being
					// played. Otherwise the item is searched for in source, first as an item and
					// then by URL. Example: the playing item was at 4 and the reloaded list has
					// one new entry before it, so the search yields 5.
					if (index == -1 || !AudioItem.areSame(target.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = source.indexOf(currentItem);
							if (index == -1) {
								index = source.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (source.isValidIndex(index)) {
						source.setCurrentIndex(index);
					}
				}
				// Copying the state keeps source's playback state the same as the service's at the
				// moment of the handover.
				source.playbackState = audioService.getState();
			}
			// Reached when the service's playlist is null, equal to the activity playlist, or the
			// same playlist; a different, unrelated playlist returned earlier.
			audioService.setPlaylist(source);
			audioService.playerType = 3;
		}
	}

	/**
	 * Attaches or refreshes the adapter, scrolls to the row saved by savePlayerState, then runs
	 * pending autoplay once both the playlist and the service exist.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and then only repointed, so the list keeps its scroll and
		// item views.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53183));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved row index comes from savePlayerState and defaults to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without the service both autoplay flags stay set, so onServiceConnected can run autoplay
		// later.
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !isSamePlaylist): autoplay starts when the service is stopped, or when it is
				// paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when show is true and the service is
	 * playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean showPause = show && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Redraws the title, time and play/pause state, but only when the service is playing this
	 * playlist. The progress loop is removed before being posted again, so only one is pending at
	 * a time.
	 */
	private void refreshPlayerUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

					// The loop is restarted only while playing; progressUpdater stops reposting on
					// its own otherwise.
					if (audioService.isPlaying() && timeView != null) {
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Collapsing the refresh action view ends the progress indicator; the pending flag is cleared
	 * as well, so a later menu creation does not restart it.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Expanding the refresh item's action view shows progress.
	 */
	private void updateRefreshAction() {
		boolean init;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			init = false;
		} else {
			// The menu is not ready yet; start the progress once it is created.
			init = true;
		}
		startProgressPending = init;
	}

	/**
	 * Mirrors service broadcasts onto the screen, but only while the service is playing this
	 * playlist. State changes set buttons, blinking and time; position updates set the time;
	 * now-playing text sets the title; errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen never shows another
			// screen's track.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws on null or an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// A stopped player clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						showsSeekBar();
						showsElapsedTime();
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change starts a cache sync and redraws the list so the row badges
				// follow playback.
				syncCache();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Without a seek bar only the time label is updated; a missing position extra counts
			// as 0.
			if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				showsElapsedTime();
				int position = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			// Empty text becomes the no_track placeholder. Non-empty text arriving while the
			// service is stopped is blanked unless the title already shows no_track, which keeps
			// the title cleared after a stop.
			if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String titleMsg = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
				if (titleMsg != null && titleMsg.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						titleMsg = "";
					}
				} else {
					titleMsg = getString(R.string.no_track);
				}
				setTrackTitle(titleMsg);
				return;
			}
			// Only the ERROR action changes the title here, and only when it carries a message.
			if (!"quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action)
					&& "quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Handles manager replies. LOADED and EXPANDED replace the activity playlist with the
	 * manager's, force repeat OFF, keep the previous shuffle mode and sync it with the service.
	 * NOT_LOADED starts an expand, and an ERROR with ERROR_EXPANDING status ends refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist loadedPlaylist;
			boolean playlistMatch = false;
			// playlistMatch is worked out against the old playlist before it is replaced: the
			// service has no playlist or already plays this one, so it should receive the new
			// instance.
			if ("quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistMatch = true;
				}
				// Read before the swap, because getPlaylistMode looks at this.playlist first and
				// would otherwise return the new playlist's mode.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				loadedPlaylist = Radio53183_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updatePlaylistView();
					// A freshly loaded playlist is written back through the manager right away.
					savePlaylist();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					showsSeekBar();
					showsElapsedTime();
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
					isCacheEnabled();
				}
				return;
			}
			// No saved copy is usable, so the playlist is rebuilt from its sources.
			if ("quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as LOADED but without savePlaylist, since expandPlaylist asked the
			// manager to save after expanding; refresh progress is hidden afterwards.
			if ("quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistMatch = true;
				}
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				loadedPlaylist = Radio53183_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updatePlaylistView();

					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				// Progress is hidden even when the manager returned no playlist.
				hideRefreshAction();
				return;
			}
			// The STATUS extra must be the name of a PlaylistStatus constant, or valueOf throws.
			if (!"quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "quavonix.country.radio.ws.Radio53183.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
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
			isCacheEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Cancels any running sync, with interruption, and starts a new one on the playlist object
	 * current at this moment.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// The task reads the playlist from its own field, so replacing this.playlist afterwards
		// does not change what a running task walks through.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.playlist = playlist;
		cacheSyncTask.execute();
	}

	/**
	 * Runs in the background and reads activity fields directly, except the playlist, which is
	 * taken when the task is created; activity and playlist must be set before
	 * execute. It reconciles cache records with files on disk and with what the service is
	 * playing. onPostExecute redraws the list only when something changed and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Both fields are set by syncCache before execute and read from the background thread.
		 */
		Radio53183 activity;
		Playlist playlist;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] data) {
			// Set whenever a cache record is rewritten, so onPostExecute redraws the list only
			// after real changes.
			boolean haveChanges = false;

			// Nothing is done without a playlist and a bound cache service.
			if (this.playlist != null && this.activity.audioCache != null) {
				boolean wifiAccess = NetworkState.isWifi();
				boolean networkAccess = NetworkState.isOnline();
				AudioService audioService = this.activity.audioService;
				if (audioService != null) {
					// When the service plays another playlist, AudioItem.empty() is used as
					// currentItem, and currentPlaylist stays false.
					boolean currentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = this.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = this.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isPlaying = item.matches(currentItem);
							if (this.activity.audioCache.isTracked(key)) {
								CacheItem cacheItem = this.activity.audioCache.getCacheItem(key);
								// A saved record stays saved only while on Wi-Fi and with its file
								// still on disk; otherwise it is marked unsaved.
								if (cacheItem.saved) {
									if (!(wifiAccess && this.activity.isCachedItem(cacheItem.fileName))) {
										this.activity.audioCache.setSaved(key, false);
										haveChanges = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiAccess && this.activity.isCachedItem(cacheItem.fileName)) {
										this.activity.audioCache.setSaved(key, true);
									} else {
										this.activity.audioCache.setStatus(key, CacheItem.CacheState.NONE);
									}
									haveChanges = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED records are queued again while online, but only for
								// downloadable, non-live items.
								if (networkAccess && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										this.activity.audioCache.queueDownload(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !isPlaying)) {
									// A PLAYING or STREAMING record for an item the service is not
									// playing from this playlist is corrected to STOPPED.
									this.activity.audioCache.setStatus(key, CacheItem.CacheState.STOPPED);
									haveChanges = true;
								}
							}
							// The item being played takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other state its
							// record is left unchanged.
							if (currentPlaylist && isPlaying) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCache.setStatus(key, newState);
								haveChanges = true;
							}
						}
					}
				} else {
					// Without the service only the saved and downloaded reconciliation runs;
					// playback states are left as they are.
					int playlistSize = this.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = this.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (this.activity.audioCache.isTracked(key)) {
								CacheItem cacheItem = this.activity.audioCache.getCacheItem(key);
								// Same rules as above: saved needs Wi-Fi and the file, DOWNLOADED
								// is promoted or reset to NONE, and any other state is skipped.
								if (cacheItem.saved) {
									if (wifiAccess && this.activity.isCachedItem(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCache.setSaved(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiAccess && this.activity.isCachedItem(cacheItem.fileName)) {
										this.activity.audioCache.setSaved(key, true);
									} else {
										this.activity.audioCache.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								haveChanges = true;
							}
						}
					}
				}
			} else if (this.playlist != null) {
				AudioCacheService cache = this.activity.audioCache;
			}

			// The boxed flag is the result that onPostExecute receives.
			return new Boolean(haveChanges);
		}

		@Override
		protected final void onPostExecute(Object value) {
			Boolean found = (Boolean) value;
			// A cancelled run does not redraw, even if it had already changed records.
			if (!isCancelled() && found && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
