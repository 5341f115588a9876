/*
 * Drives a radio playlist screen that lists tracks, controls playback through a bound AudioService
 * and keeps per-track cache records in step through a bound AudioCacheService. Both services are
 * bound in onStart and unbound in onStop, and three local broadcast receivers registered in the
 * same places feed service state back into the views. The playlist is built straight from resource
 * arrays, or, when those need expanding, is loaded, expanded and saved by
 * Radio53187_PlaylistManager, which answers by broadcast and hands the result over through its
 * shared static playlist. Context-menu choices run ringtone saving through a chain of permission
 * prompts, sharing, track-info dialogs and cache actions, carrying the pending request in fields
 * across those asynchronous steps. The playlist, audioService and cacheService fields are the
 * state that nearly every method reads, and most of them check for null because either service may
 * not be connected yet.
 */
package quavonix.country.radio.ws;

import android.Manifest.permission;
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
 * Implements the adapter's click and context-menu callbacks so row events go straight to
 * onItemClick and onCreateContextMenu, while the player buttons route to onClick.
 */
public class Radio53187 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * The value -1 means the label id is not resolved yet. onCreate fills it from AppLabelHelper,
	 * and the share paths pass it to AppLabelHelper.getLabel for fallback text.
	 */
	int appLabelId = -1;
	private int toolbarColor;
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one helper. isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the last text given to setTrackTitle, even when no title view exists. It is saved and
	 * restored across recreation and compared against the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync is tracked here. syncCache cancels the previous task before it starts a new
	 * one, and onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * These trackInfo fields are the model for dialog 2. showTrackInfo or the info callback fills
	 * them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry
	 * them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info dialog 3 is fetching. It is saved as a parcelable, so after
	 * recreation onCreate treats a non-null value as an info screen still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Holds the running info fetch, either a Downloader, an AssetInfoTask or a RemoteInfoLoader.
	 * Cancelling dialog 3 and onDestroy cancel it through this reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stores the first argument the download listener's onStatus received with code -1 or -3.
	 * hasNewHtml returns false for an equal url, and that skips the listener-stats download for
	 * that item. The field is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * pendingType and pendingIndex carry a save-as-sound request across the permission dialog, the
	 * system settings screen and the permission callback. A value of -1 means no request is
	 * pending, and every exit path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * True when the resource arrays must be expanded by the playlist manager. It switches
	 * onCreate, onRestart and onStop to the load, expand and save intents instead of building the
	 * playlist in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the audio service are ready. Whichever
	 * path plays it clears the flag so a later reconnect does not replay.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean configRetained;

	//Radio53187 list fields
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	//options menu fields
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed.
	 * onCreateOptionsMenu then starts it, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	//the playlist being displayed
	private Playlist playlist;

	/**
	 * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
	 * reset it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	private CacheListener cacheObserver;

	//player control buttons
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	private int textColor = 0xDFFFFFFF;
	private int accentTint = 0xDFFFFFFF;
	/**
	 * serviceBound is set by onServiceConnected. serviceStarting marks a bind that was requested
	 * but has not connected yet, which stops onStart from binding twice. onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate which context-menu entries appear and which selections act. Ringtone,
	 * notification and alarm start false, so those entries are added only if the flags are
	 * changed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase for the time label. The blinker flips it on each tick.
	 */
	private boolean timeVisible = false;

	//the audio player service and cache service
	private AudioService audioService;
	/**
	 * Taken from bindService's return value in onStart and set true again on connection. onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	//gui layout items
	private final Handler handler = new Handler();
	private int rotation = -1;
	private TextView currentTimeView;
	private TextView trackTitleView;

	//track to start playing once the playlist and service are ready
	private int autoPlayTrack = -1;

	/**
	 * Restarts cache reconciliation from scratch. Any running task is cancelled first, so only the
	 * newest sync can refresh the list when it finishes.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Reconciles the cache service's record for each playlist url with the files on disk and, when
	 * the audio service is known, with what it is playing. Its Boolean result tells onPostExecute
	 * whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio53187 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// The playlist is read once when the task starts, so a playlist swapped in while it
			// runs is not seen until the next syncCache.
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if (playlist != null && activity.cacheService != null) {
				// A file is only checked when on wifi. Otherwise file stays null and every saved
				// item is marked unsaved. For example, a saved track on mobile data gets
				// setSaved(false) and updated becomes true.
				boolean cachingAllowed = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isOnline();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					// Playback states are written only when this screen's playlist is the
					// service's playlist. Otherwise the current item is AudioItem.empty(), and
					// isCurrent is only ever acted on together with updatingCurrent.
					boolean updatingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = updatingCurrent ? audioService.getCurrentItem() : AudioItem
							.empty();
					int len = playlist.size();
					for (int index = 0; index < len; ++index) {
						// The cancel flag is checked per item, so cancel(true) from syncCache or
						// onStop stops the loop early. Records already changed stay changed.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String audioUri = item.url;
							boolean isCurrent = item.matches(currentItem);

							if (activity.cacheService.isTracked(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);

								// A saved record whose file is missing, or that cannot be checked
								// because the device is not on wifi, loses its saved flag.
								if (cacheItem.saved) {
									File file = null;
									if (cachingAllowed && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
									}
									if (file == null || !file.exists()) {
										activity.cacheService.setSaved(audioUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean saved = false;
									if (cachingAllowed && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											saved = true;
										}
									}

									if (saved) {
										activity.cacheService.setSaved(audioUri, true);
									} else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// The status is taken from the cacheItem fetched before the calls
								// above. A queued download is resubmitted only when online and
								// only for a downloadable, non-live item.
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.queueDownload(item.url);
									}
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming that is not the
									// service's current item is set to STOPPED, which clears stale
									// indicators after the service moved on.
									if (!updatingCurrent || !isCurrent) {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current item's record is made to mirror the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. A stopped service
							// leaves the record as it was.
							if (updatingCurrent && isCurrent) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState newState = audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus(audioUri, newState);
									updated = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no audio service connected, only the file checks run. Each continue
					// skips the updated flag, so it is raised only when a record was actually
					// changed.
					int len = playlist.size();
					for (int index = 0; index < len; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String audioUri = item.url;
							if (activity.cacheService.isTracked(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);

								if (cacheItem.saved) {
									File file = null;
									if (cachingAllowed && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
									}
									// A missing file clears the saved flag and falls through to
									// set updated. An existing file means the record is fine, so
									// the loop moves on.
									if (file == null || !file.exists()) {
										activity.cacheService.setSaved(audioUri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean saved = false;
									if (cachingAllowed && activity.cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											saved = true;
										}
									}
									if (saved) {
										activity.cacheService.setSaved(audioUri, true);
									} else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * When the audio service connects, this connection reconciles the two playlists and may start
	 * auto-play. It is bound in onStart and playTrack and unbound in onStop.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) (binder.serviceReference.get());
			serviceBound = true;

			// The now-playing view is refreshed first. If the service is paused on this playlist,
			// the time label starts blinking.
			updateNowPlaying();

			//determine if the state should be changed to reflect the play/pause state after the activity is created.
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			//check if the service's playlist should be updated
			if (playlist != null && audioService != null) {
				// An empty service receives this screen's playlist. A service on the same playlist
				// identity keeps its own instance, which this screen and the adapter adopt so the
				// current index and state match what is playing. A service on a different playlist
				// is left untouched.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}

				//do we want to start playing immediately?
				if (autoPlayTrack >= 0) {
					// An explicit track from the intent wins over autoPlayFirst, and both flags
					// are cleared after one play so a later reconnect does not start playback
					// again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// cacheService must be assigned before syncCache, because the background task reads
			// activity.cacheService. The setCurrent and preload calls come first, so the sync sees
			// this playlist's cache records.
			cacheService = (AudioCacheService) (binder.serviceReference.get());
			cacheServiceBound = true;

			cacheService.setCurrent("audio_cache.dat");
			cacheService.preload("Radio53187_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping cacheServiceBound here means onStop will not try to unbind a connection
			// that is already gone.
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered with LocalBroadcastManager in onStart and unregistered in onStop. It turns the
	 * audio service's broadcasts into updates of the buttons, time label, seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen does not show the
			// state of a different playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("quavonix.country.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String str = intent.getStringExtra("quavonix.country.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// Enum.valueOf throws for any other string or null.
				switch (AudioService.PlaybackState.valueOf(str)) {
					case Playing:
						updateNowPlaying();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// In the paused state only the play button shows and the time label blinks
					// until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					// While a new track is preparing, the title is taken from the service, the
					// pause button shows, blinking stops, and the progress resets to 0 and "0:00".
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop nulls progressBar, so the seek bar is looked up again here before
						// it is reset.
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change resyncs cache records and redraws rows, so the per-row
				// playing and paused indicators follow the service.
				syncCache();

				//update any playing/paused indicators
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("quavonix.country.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0. It drives both the seek bar and the
				// formatted time text, and only the text is updated when no seek bar is attached.
				if (progressBar != null) {
					int playbackPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					progressBar.setProgress(playbackPosition);

					setCurrentTimeText(TimeFormatter.format(playbackPosition));
				} else {
					int playbackPosition = intent.getIntExtra("quavonix.country.radio.ws.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(playbackPosition));
				}

			} else if ("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("quavonix.country.radio.ws.extra.NOW_PLAYING_TEXT");
				String title;
				// An empty text shows no_track. A stopped service whose title is not no_track gets
				// a blank title. Any other text is shown as given.
				if (extra == null || extra.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				} else {
					title = extra;
				}
				setTrackTitle(title);

			} else if ("quavonix.country.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("quavonix.country.radio.ws.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title. A null message leaves the
				// title unchanged.
				String msg = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts, but both branches are
	 * empty, so no action is taken on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quavonix.country.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the shared playlist,
	 * NOT_LOADED starts an expansion, and ERROR stops the refresh spinner for expand failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//we have a playlist either shared or persisted

				boolean isAttachedToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				//previous values
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Repeat resets to OFF on every load, while shuffle is carried over.
				// getPlaylistOrder must run before the playlist field is replaced, so it still
				// reads the outgoing playlist.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				//new values
				Playlist sharedPlaylist = Radio53187_PlaylistManager.getSharedPlaylist();
				// The manager hands the playlist over through a static field. If it is null, the
				// current playlist, service and list stay as they were.
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The order matters. The service's current index is carried into the new
					// playlist first, then the list is redrawn, and then the playlist is written
					// back to the manager's file.
					updateServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					// isAttachedToService was computed before the swap. It is true when the
					// service had no playlist or was playing the old one, and in that case the
					// service is pointed at the new instance.
					if (isAttachedToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					//determine if the state should be changed to reflect the play/pause state after the activity is created.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				//no playlist so start expanding
				expandPlaylist();

			} else if ("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				//the playlist was expanded in the background

				boolean isAttachedToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				//previous values
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// This is the same handover as PLAYLIST_LOADED, but without savePlaylist, because
				// expandPlaylist asked the manager to save after expanding.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				//new values
				Playlist sharedPlaylist = Radio53187_PlaylistManager.getSharedPlaylist();
				// When the expansion yields no shared playlist, the old playlist remains, but the
				// spinner below is still collapsed.
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();

					if (isAttachedToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is collapsed whether or not a playlist arrived, so a finished
				// expansion never leaves it running.
				hideRefreshItem();

			} else if ("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				//saved in background so nothing to do here

			} else if ("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Of the error statuses,
				// only ERROR_EXPANDING has a visible effect.
				String str = intent.getStringExtra("quavonix.country.radio.ws.PlaylistManager.extra.STATUS");
				if (str != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(str);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Fills the dialog 2 fields for a live item from its listener statistics and swaps the
	 * progress dialog for the info dialog. Clearing trackInfoTask and pendingItem first marks the
	 * fetch as finished.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			// The work is posted to the handler created with the activity, so the dialog calls run
			// on that thread even when this is called from a download callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed, not just dismissed, so the next request creates it
					// fresh and onPrepareDialog starts a new fetch.
					Radio53187.this.removeDialog(3);
					String shoutcastInfo = "";
					// Empty statistics are recognised by identity with ListenerStats.empty(), and
					// they produce only the item title and description.
					if (stats != null && stats != ListenerStats.empty()) {
						String newline = System.getProperty("line.separator");
						// The song title, when non-empty, goes under the item title after a blank
						// line. For example, item "Radio X" with song "Tune" gives "Radio X", an
						// empty line, then "Tune".
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The statistics block has five lines: online or offline status, current
						// and unique listeners, peak listeners, maximum listeners and bitrate,
						// each from a formatted string resource.
						shoutcastInfo = Radio53187.this.getString(
								stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ Radio53187.this
								.getString(R.string.metadata_current_listeners, stats.currentListeners,
										stats.uniqueListeners)
								+ newline
								+ Radio53187.this.getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ newline
								+ Radio53187.this.getString(R.string.metadata_max_listeners, stats.maxListeners)
								+ newline
								+ Radio53187.this.getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for live items.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Radio53187.this.showDialog(2);
					Radio53187.this.hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Negative positions are ignored, so a row without an adapter position does nothing. Otherwise
	 * the tapped row starts playing.
	 */
	@Override
	public void onItemClick(int position) {
		// RecyclerView reports -1 when a view has no adapter position.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id selects the action that
	 * onContextItemSelected runs: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. No entry
	 * is added for an invalid position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires a phone, because saveAsRingtone refuses
				// ringtones on devices without phone service.
				if (ringtoneAllowed && hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * This is the storage-permission step of the save-as-sound flow. The type doubles as the
	 * permission request code, so onRequestPermissionsResult cases 1 to 3 map back to ringtone,
	 * notification and alarm.
	 */
	private void requestSaveToStorage(int type, int position) {
		pendingType = type;
		pendingIndex = position;

		// When permission is missing, either a rationale dialog runs first or the system prompt is
		// shown directly. In both cases the pending fields stay set for the permission callback.
		if (ContextCompat.checkSelfPermission(this,
				permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is pendingType rather than a local
										// copy, because this listener runs later, after the method
										// has returned.
										ActivityCompat.requestPermissions(Radio53187.this,
												new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingType = -1;
										pendingIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		} else {
			// With permission granted the save happens at once. Types other than 1, 2 and 3 save
			// nothing but still clear the pending request.
			switch (type) {
				case 1:
					saveAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					saveAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					saveAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this package. The pending request
	 * waits for onActivityResult with code 50, which resumes it through requestSaveToStorage.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:quavonix.country.radio.ws"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one click listener, so the listener tells them apart by the which
	 * argument. Dismissing the dialog instead goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
										 DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The item id is the list position set in onCreateContextMenu and the group id picks the
	 * action. An id of -1, or a group not listed here, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selected = item.getItemId();
		if (selected != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Saving needs write-settings access first, then storage permission. Each
					// grant resumes the next step until saveAsRingtone runs.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSaveToStorage(1, selected);
						} else {
							requestWriteSettingsPermission(1, selected);
						}
					}
					return true;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSaveToStorage(2, selected);
						} else {
							requestWriteSettingsPermission(2, selected);
						}
					}
					return true;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSaveToStorage(3, selected);
						} else {
							requestWriteSettingsPermission(3, selected);
						}
					}
					return true;
				case 4:
					if (shareAllowed) {
						Intent share = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(selected);
							if (audioItem != null) {
								// For example, an item titled "Song" with no album, artist or year
								// is shared as the listening_to text around "Song". An empty label
								// falls back to the listening_to text around the app label.
								String trackTitle = buildTrackLabel(audioItem);
								String shareText = trackTitle.length() == 0
										? getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId))
										: trackTitle;

								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();

							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
							return true;
						}

					}
					return true;
				case 6:
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(selected);
						if (item2 != null) {
							item2.source.isLive();
							// Showing dialog 3 triggers onPrepareDialog, which reads pendingItem
							// and starts the info fetch, so pendingItem must be set first.
							pendingItem = item2;
							showDialog(3);
						}
					}
					return true;
				case 11:
					if (this.playlist != null) {
						AudioItem item3 = this.playlist.getItem(selected);
						// This download-then-play path applies only to downloadable items that are
						// not live streams.
						if (item3 != null && item3.isDownloadable() && !item3.source.isLive()) {
							// A fresh notification id is used as the request code, so each pending
							// play intent stays distinct instead of replacing an earlier one.
							int notificationId = NotificationIds.next();
							Playlist playlist = this.playlist;
							String title = item3.title;

							Intent playIntent = new Intent("quavonix.country.radio.ws.audio.action.PLAY", null, this,
									AudioService.class);

							playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", selected);
							playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
									Radio53187_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("quavonix.country.radio.ws.extra.TITLE", title);
							}
							Intent loadIntent = Radio53187_PlaylistManager.newLoadIntent(this,
									"Radio53187_playlist.json");
							// The play intent carries a pending playlist-load intent, so the
							// service can reload this playlist from its JSON file before playing
							// the chosen index.
							playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent
									.getService(this, NotificationIds.next(), loadIntent, 0));

							final PendingIntent playPendingIntent = PendingIntent.getService(this, notificationId,
									playIntent, 0);

							if (playPendingIntent != null) {
								// A bound cache service gets the download call directly. Otherwise
								// the same request, with autoplay extras, is sent as a DOWNLOAD
								// intent that starts the cache service.
								if (cacheService != null) {
									cacheService.download(item3.url, false, true, playPendingIntent);
								} else {
									Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item3.url);
									intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", true);
									intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT",
											playPendingIntent);

									this.startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					return true;
				case 12:
					if (this.playlist != null) {
						AudioItem item4 = this.playlist.getItem(selected);
						if (item4 != null && item4.isDownloadable() && !item4.source.isLive()) {
							// This queues the download without autoplay, by direct call when the
							// cache service is bound and otherwise through a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.queueDownload(item4.url);
							} else {
								Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item4.url);
								intent.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);

								this.startService(intent);
							}
						} else {
							return true;
						}
					}
					return true;
				case 13:
					if (this.playlist != null && cacheService != null) {
						AudioItem item5 = this.playlist.getItem(selected);
						if (item5 != null) {
							// Cancelling a download needs the bound cache service; without it the
							// selection is consumed and nothing happens.
							cacheService.cancelDownload(item5.url);
						}
					}
					return true;
				case 14:
				case 15:
					playTrack(selected);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause, and stop in the next case, act only when the row is the current
						// track of the playlist the service is playing. Any other row is ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selected)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);

						} else {
							return true;
						}
					}
					return true;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selected)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						} else {
							return true;
						}
					}
					return true;
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = false;

						// For the current track, the service seeks to 0 and the cached progress is
						// reset. For any other row only the cached progress is reset, which
						// requires the cache service. The list redraws only when something
						// changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selected)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(selected), 0);
							}
							isCurrentTrack = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(selected), 0);
								isCurrentTrack = true;
							}
						}

						if (isCurrentTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							return true;
						}
					}
					return true;
				case 19:
					if (this.playlist != null) {
						AudioItem item6 = this.playlist.getItem(selected);
						if (item6 != null) {
							if (cacheService != null) {
								// This deletes the cached file, by direct call when the cache
								// service is bound and otherwise through a DELETE intent to the
								// cache service.
								cacheService.deleteCache(item6.url);
							} else {
								Intent intent = new Intent("quavonix.country.radio.ws.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", item6.url);

								this.startService(intent);
							}
						} else {
							return true;
						}
					}
					return true;
			}
			return super.onContextItemSelected(item);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission. If access was granted and a request is pending, the flow
		// continues with the storage-permission step; otherwise the request is dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestSaveToStorage(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
			default:
				break;
		}


		super.onActivityResult(requestCode, resultCode, intent);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Each case saves only when the first result is a grant, using the position stored
				// by requestSaveToStorage.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared after every result, granted or denied, including codes
		// handed to the base class.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Starts SetRingtoneService for a list position. It checks, in order, that external storage is
	 * mounted, that a playlist exists, that the position is valid, that the item is not live, and
	 * that a phone exists for ringtones, showing a toast when any check fails.
	 */
	private void saveAsRingtone(int position, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		// Without mounted external storage nothing is sent. getRingtoneTypeName throws for types
		// other than ringtone, notification or alarm.
		if (Environment.MEDIA_MOUNTED.equals(status)) {

			AudioItem item = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position)
					: null;

			if (playlist != null) {
				if (item != null) {
					// Live streams cannot become sounds. The toast names the requested sound type.
					if (item.source.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs a phone. Notification and alarm sounds still
					// proceed on devices without one.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}

					// The service receives the item, the playlist's folder and the type. Its
					// result broadcasts reach SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows the refresh progress by expanding the action view. If the menu is not built yet, the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action view and drops any deferred request, so a later menu build does
	 * not restart the spinner.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop need
	 * the audio service, while prev and next fall back to moving the local playlist's current
	 * index.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this screen's playlist to the service and starts at its
				// current index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// The index comes from the playlist's current index, which prev and next move
				// while the service plays something else.
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
				playIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, the prev and next requests go to it. Otherwise
			// only the highlighted current row moves and the list redraws, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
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
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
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
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
			// order that getPlaylistOrder resolves.
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
			// playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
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
	 * Returns "radio_event". The callers here discard the result.
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// A value of -1 means no swatch colour. The player controls then keep their background,
		// and only the text colour is applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout llPlayer = (LinearLayout) findViewById(R.id.music_controls);
			if (llPlayer != null) {
				llPlayer.setBackgroundColor(toolbarColor);
			}
		}
		Radio53187.this.applyThemeColors(titleTextColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio53187_activity_title);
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
	protected boolean isParentReachable() {
		// Asks the shared static helper whether the "material" parent can be reached from this
		// activity.
		return Radio53187.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views, restores saved state, then chooses how to obtain the playlist. Service
		// binding and receivers wait for onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio53187_activity_title);

		//inflate the controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is replaced by the radio_controls layout. If inflation yields nothing,
		// the stub is hidden instead.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflateView = stub.inflate();
			if (inflateView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		//find the view references
		if (playButton == null) {
			// Button fields are looked up lazily and wired to this onClick. updatePlayPauseButtons
			// repeats the same lazy lookup.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		//set up the Radio53187 list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout when only row contents change, which suits
		// the frequent notifyDataSetChanged calls.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabelHelper.getLabelId(this);
		}

		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			// The local copy also becomes true when an info fetch was pending. Either flag makes
			// the playlist load below accept no cached file age.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pendingItem keeps the info request alive. When dialog 3 is restored,
			// onPrepareDialog starts the fetch again from this value.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


			statusText = savedInstanceState.getString("StatusText");
			// The restored title is pushed back into the view, and statusText stays in step
			// because setTrackTitle stores it as well.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreating the activity after rotation does
		// not restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is already loading or expanding, this screen waits for its broadcast.
		// Otherwise it decides here between loading a saved expansion and building directly.
		if (!Radio53187_PlaylistManager.isLoadingOrExpanding(this)) {
			//only need to Check if we're not already loading or expanding a playlist

			playlistExpandable = Playlist
					.isExpandable(this, R.array.Radio53187_track_types, R.array.Radio53187_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The maximum age is 0 while track info is showing, and otherwise one day: 1000 *
				// 60 * 60 * 24 = 86,400,000 ms, the same limit onRestart passes.
				long maxAgeMilliSecs = showingTrackInfo || this.showingTrackInfo ? 0l
						: (1000l * 60l * 60l * 24l);
				loadPlaylist(maxAgeMilliSecs);
			} else {
				// Non-expandable resources are built synchronously into the playlist, so the list
				// can be filled at once without waiting for a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Radio53187/radio_playlist_328279_271569_53187";
				expander = expander.withResources(this, R.array.Radio53187_track_files,
						R.array.Radio53187_track_titles, R.array.Radio53187_track_descriptions,
						R.array.Radio53187_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		} else {
			//we are already loading or expanding a playlist
			if (savedInstanceState == null) {
				// Flags are computed only on a fresh start. After recreation the restored values
				// stay in effect.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio53187_track_types,
						R.array.Radio53187_track_files);
				needRefreshAction = playlistExpandable;
			}

			// During an expansion the refresh spinner is requested. It appears once the menu
			// exists, because startProgressWhenReady defers it.
			if (Radio53187_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			// The display rotation is stored when the activity is created.
			this.rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the toolbar theme's primary colour until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialog 2 is the track-info alert and dialog 3 the indeterminate "getting info" progress.
		// The view of dialog 2 is kept in trackInfoView so onPrepareDialog can fill it each time
		// it is shown.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is inflated once per created dialog. onSaveInstanceState reads its
				// scroll position through trackInfoView.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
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
			// Cancelling the progress dialog stops the running fetch and removes the dialog, so a
			// later request builds it anew.
			case 3:
				ProgressDialog infoDialog = new ProgressDialog(this);
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no task running, cancelling only dismisses the dialog and leaves
						// pendingItem as it is.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingItem = null;
							Radio53187.this.removeDialog(3);
						}
					}
				});
				return infoDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and menu with false.
		return super.onCreateOptionsMenu(mi, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference, so later callbacks find no service.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		// Cases that set result false fall through to the base class, including both shuffle items
		// after their mode has been applied.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.goto_current_track:
				// This option always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// The list scroll position and track state are saved before the playlist is
				// rebuilt by a fresh expansion.
				savePreferences();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				result = true;
				break;
			case R.id.share: {
				String shareText = "";
				// Share text prefers the service's now-playing text, wrapped in listening_to, plus
				// the item url when the item shows urls. With no active track it uses the
				// playlist's current item, and it ends with the app-label fallback.
				if (audioService != null && audioService.hasTrack()) {
					String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0
							&& !serviceTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, serviceTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildTrackLabel already wraps its result in listening_to, or returns "" so
					// that the fallback applies.
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				// For example, with no track and no current index, an app label of "Radio" is
				// shared as the listening_to text around "Radio".
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(share);
				result = true;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				// result stays false, so the base class also receives the shuffle items.
				result = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				result = false;
				break;
			default:
				result = false;
				break;
		}

		// Unhandled or declined items go to the base class.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are persisted each time the screen leaves the
		// foreground.
		savePreferences();
		configRetained = false;

	}

	/**
	 * Runs before each display of a dialog. For dialog 2 it fills every section from the trackInfo
	 * fields and hides a section whose text is empty. For dialog 3 it starts the fetch for
	 * pendingItem or removes the dialog when nothing is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text instead of a blank
					// line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section's heading, divider and text are shown or hidden together,
				// so an empty section leaves no stray heading.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

						// The scroll is restored in a posted runnable because it has to run after
						// the description has been laid out. Scrolling earlier would be clamped to
						// the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			// Live items fetch listener statistics. For example, a url equal to lastBadHtml skips
			// the download and opens the dialog with empty statistics.
			AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				// The info source depends on the item: live items use Downloader, asset items use
				// AssetInfoTask, and any other item uses RemoteInfoLoader.
				if (pendingItem.source.isLive()) {
					boolean infoAvailable = hasNewHtml(pendingItem.url);
					if (infoAvailable) {
						this.pendingItem = pendingItem;
						Downloader downloader = new Downloader(new Downloader.ResultListener() {
							@Override
							public void onStatus(String html, int code) {
								// Only codes -1 and -3 record a failure, so a later request for
								// that url skips the download.
								if (code == -1 || code == -3) {
									lastBadHtml = html;
								}
							}

							@Override
							public void onResult(ListenerStats stats) {
								showTrackInfo(item, stats);
							}
						});
						trackInfoTask = downloader;
						downloader.execute(new String[]{pendingItem.url});
					} else {
						showTrackInfo(pendingItem, ListenerStats.empty());
					}
				} else {
					// pendingItem is reassigned so it stays non-null while the fetch runs and
					// survives a save of instance state.
					this.pendingItem = pendingItem;

					InfoCallback trackInfoListener = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							Radio53187.this.trackInfoTask = null;
							Radio53187.this.pendingItem = null;

							trackInfoTitle = item.title;
							// Null info leaves album, artist and year empty, so those sections are
							// hidden and only the title and description show.
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							Radio53187.this.removeDialog(3);
							Radio53187.this.showDialog(2);
						}
					};
					// An asset path gets the playlist folder as a prefix. The descriptor is opened
					// on this thread and handed to the task.
					if (pendingItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String audioUri = pendingItem.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and url "a.mp3" open "audio/a.mp3". An
							// empty or null folder opens the url as given.
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioUri = audioFolder + "/" + audioUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(audioUri);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, ListenerStats.empty());
										Radio53187.this.removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(trackInfoListener);
						trackInfoTask = remoteInfoLoader;
						remoteInfoLoader.execute(new String[]{pendingItem.url});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed in a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							Radio53187.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed here. A finished expansion is redone, and a saved
	 * playlist is reloaded with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			// The status is read from the manager, so work it finished while this screen was
			// stopped is picked up.
			PlaylistStatus status = Radio53187_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// 86,400,000 ms is one day.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining this instance. onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here must match a key read in onCreate. A key renamed on only one side
	 * loses that value on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is written only when non-null, so a missing key reads back as null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The current scroll of the info dialog is captured only while it is showing. Otherwise
		// the last value restored or set is kept, though it is not written to the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View savedScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (savedScrollView != null) {
				trackInfoScrollY = savedScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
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
	 * Refreshes the title, time, ticker and buttons from the service, but only when the service is
	 * playing this screen's playlist.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			// The title is written only when trackTitleView is null, which happens after onStop or
			// playTrack clears it. Broadcasts keep it current otherwise.
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				// -1 means the service has no position, which is shown as "0:00".
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				// Restarts the one-second progress ticker. Removing it first keeps a second copy
				// from being scheduled.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Binds both services with flag 0x0001, Context.BIND_AUTO_CREATE, and registers the three
	 * receivers exactly once, then refreshes the now-playing views. onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		//do we need to connect to the AudioService?
		if (!serviceBound && !serviceStarting) {
			// serviceStarting blocks a second bind until onServiceConnected sets serviceBound.
			serviceStarting = true;
			Intent startIntent = new Intent("quavonix.country.radio.ws.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("quavonix.country.radio.ws.extra.PLAYER_TYPE", 3);
			// The bind intent carries the START action and the player type value 3.
			bindService(startIntent, audioServiceConnection, 0x0001);
		}
		if (!cacheServiceBound) {
			// The bound flag follows bindService's return, so a failed bind is not unbound in
			// onStop.
			cacheServiceBound = bindService(new Intent("quavonix.country.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, 0x0001);
		}

		//register receivers to respond to AudioService broadcasts
		if (audioServiceReceiver == null) {
			// The null checks keep a receiver from being registered twice, because onStop
			// unregisters each one and resets it to null.
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		//register receivers to respond to ringtone service broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.country.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		//register receivers to respond to playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("quavonix.country.radio.ws.Radio53187.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service may have been connected from an earlier start, so the views are refreshed
		// without waiting for a new connection.
		updateNowPlaying();
	}

	/**
	 * Undoes onStart. It stops the timers and blinking, saves an expandable playlist when the
	 * manager is idle, cancels the cache sync, unbinds both services and unregisters the
	 * receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (progressBar != null) {
			progressBar.removeCallbacks(progressRunnable);
		}
		if (blinker != null) {
			blinker.stop();
		}

		// The playlist is saved only when the manager is not already saving or expanding, so it is
		// not sent a save request in the middle of its own work.
		if (playlistExpandable && !Radio53187_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync is cancelled before the unbind, so the background loop stops checking between
		// items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		//unbind if we are bound to AudioService
		if (serviceBound || serviceStarting) {
			// Unbinding also covers a bind still in progress, and both flags are reset so the next
			// onStart binds again.
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		//unregister receivers so we don't get IntentReceiver leaks
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are dropped so they are looked up again after restart.
		// updateNowPlaying uses the null title view as its cue to rewrite the title.
		trackTitleView = null;
		progressBar = null;

		hideRefreshItem();
	}

	/**
	 * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". A remote item also
	 * gets " " plus its uri. With no title only the uri is used. A non-empty result is wrapped in
	 * the listening_to string; otherwise it is "".
	 */
	private String buildTrackLabel(AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With only an artist and year the label reads, for example, "Song (B, 1999)".
				// With only a year it reads "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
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
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				track = title;

				// Items that show urls get their url appended after a space.
				if (item.showsUrl()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					track = item.url;
				}
			}
		}
		// An item with neither title nor url yields "", which callers take as the signal to use
		// the app-label fallback.
		return track.length() > 0 ? getString(R.string.listening_to, track) : "";
	}

	/**
	 * statusText is updated even when the title view is missing, so the text still reaches the
	 * saved state and the stop-state checks.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Makes index the playlist's current track and asks the service to play it. This needs the
	 * adapter to hold an item at that index and the service to be connected; otherwise only the
	 * current index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is looked up through the adapter, so an index the adapter cannot resolve plays
		// nothing.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.country.radio.ws.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the title view makes updateNowPlaying write the new track's title.
			trackTitleView = null;

			// When no connection exists, the same play intent is used to bind, and the connection
			// callback then refreshes the views.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, 0x0001);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Updates the seek bar and time once a second and reschedules itself only while the service is
	 * playing, so it stops by itself on pause or stop. onStop removes pending runs from both
	 * views.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (progressBar != null) {
				int position = audioService.getPosition();
				// A -1 position is passed straight to the seek bar, while the text shows "0:00".
				if (position != -1) {
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					progressBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// The next tick is posted on the same view that ran this one.
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressRunnable, 1000);
				}

			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * The time label is looked up on first use and cached, because onCreate does not fetch it.
	 * Calls made before the layout has it are ignored.
	 */
	private void setCurrentTimeText(String format) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(format);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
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
	 * A missing telephony service counts as having a phone, so only a reported PHONE_TYPE_NONE
	 * disables ringtone options.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runtime write-settings access exists from API 23. On older versions this always returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMilliSecs. A
	 * maximum age of 0 is what onCreate passes while track info is showing. The answer arrives as
	 * a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("quavonix.country.radio.ws.Radio53187.PlaylistManager.action.LOAD", null, this,
				Radio53187_PlaylistManager.class);
		loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53187_playlist.json");
		loadIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Seeds the shared playlist with the id and modes from a bare expander, then asks the manager
	 * to fill it from the four resource arrays and save it. The result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("quavonix.country.radio.ws.Radio53187.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio53187_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio53187/radio_playlist_328279_271569_53187";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		// The shared playlist must be set before the service starts, so the manager has the seed
		// to expand.
		Radio53187_PlaylistManager.setSharedPlaylist(expander.build());

		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio53187_track_files);
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio53187_track_titles);
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio53187_track_descriptions);
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio53187_track_types);
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53187_playlist.json");
		// Because the manager saves after expanding, the EXPANDED handler does not call
		// savePlaylist.
		expandIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshItem();
	}

	/**
	 * Hands this screen's playlist to the manager through the static field and asks it to write
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("quavonix.country.radio.ws.Radio53187.PlaylistManager.action.SAVE", null, this,
				Radio53187_PlaylistManager.class);
		saveIntent.putExtra("quavonix.country.radio.ws.PlaylistManager.extra.FILENAME", "Radio53187_playlist.json");

		// The static is set before the intent is sent, so the manager sees this playlist and not
		// an older shared one.
		Radio53187_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	//keeps the service's playlist and current track in step with a newly loaded playlist
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Points the service at the new playlist. When the service already holds a different
		// instance of the same playlist identity, the current track is carried over by matching
		// the item and then its uri. A service on a different playlist identity is left unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The service's playlist is compared with the field playlist, which still holds
				// the old instance when the receivers call this method.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if it still points at the
					// service's current item. Otherwise the item is searched for in the new
					// playlist, first by item and then by uri. For example, a reordered list that
					// moved the item from 4 to 7 yields 7.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new playlist, including -1, leaves its
					// current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so savePreferences and the
				// rows report what is actually playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Attaches or updates the adapter with the current playlist, scrolls to the saved position and
	 * then applies any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter anAdapter = recyclerView.getAdapter();
		// The adapter is created once with this activity as its click, context-menu and listener
		// target. Later calls only swap its playlist.
		if (anAdapter == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio53187));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The saved first visible row, defaulting to 0, is restored from the activity's
			// private preferences that savePreferences writes.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {

			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// it never interrupts this playlist's own playback.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// If the service is busy, autoPlayTrack is still cleared, so the request is
				// dropped rather than retried.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Both auto-play paths clear autoPlayFirst here. When neither flag was set, the method
			// returned above.
			autoPlayFirst = false;
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist identity as this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * This file holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
	 * preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("quavonix.country.radio.ws.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and its current index.
	 * commit writes synchronously before onPause returns.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and it is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Nothing is written when there is no layout manager, so the playback state is
					// saved only alongside the list position.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The shuffle mode comes from the screen's playlist, then the service's, and defaults to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, persists its name
	 * and shows the message if one is given. Menu callers pass null and get no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// name() throws when shuffleMode is null, so callers must pass a constant.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to the screen's playlist directly,
	 * then is persisted by name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A single Toast is created lazily and reused, so rapid taps update its text instead of
	 * stacking toasts. Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The toast starts with empty text and is filled below.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Returns false for a null url or one equal to the last failed value, which is the signal to
	 * skip the listener-stats download.
	 */
	private boolean hasNewHtml(final String html) {
		return !(html == null || html.equals(lastBadHtml));
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is active and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaybackActive) {
		boolean isPlaying = isPlaybackActive && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With -1 the colour comes from the toolbar theme's primary colour, or stays at the field's
	 * current value when the theme is missing. The play, pause, stop, title and time views are
	 * tinted with it, and accentTint becomes the theme's secondary colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context context = ThemeUtils.getTheme(this, resId);
				color = ThemeUtils.getPrimaryColor(context);
				textColor = color;
			}
		} else {
			textColor = color;
		}
		// accentTint falls back to the text colour when the toolbar theme cannot be resolved.
		accentTint = textColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context context = ThemeUtils.getTheme(this, resId);
			accentTint = ThemeUtils.getSecondaryColor(context, textColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(textColor);
		}

		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(textColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each tick flips the time label between visible and invisible. Callers that stop the blinker
	 * also make the label visible again, so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * The body is empty, so this class runs no code when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
