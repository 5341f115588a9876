package quavonix.country.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a station's playlist with a MediaPlayer. The screens bind it, hand it their playlist and
 * send it the actions below; it broadcasts its state locally and shows a notification while it
 * plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "quavonix.country.radio.ws.audio.action.PLAY";
	private static final String ACTION_PAUSE = "quavonix.country.radio.ws.audio.action.PAUSE";
	private static final String ACTION_STOP = "quavonix.country.radio.ws.audio.action.STOP";
	private static final String ACTION_NEXT = "quavonix.country.radio.ws.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "quavonix.country.radio.ws.audio.action.PREVIOUS";

	private static final String EXTRA = "quavonix.country.radio.ws.extra.";
	private static final String BROADCAST = "quavonix.country.radio.ws.broadcast.";

	private static final String CHANNEL_ID = "audio_service";

	/** The running service, which the playlist managers' static calls reach. */
	private static AudioService instance;

	int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;

	/** A play request that waits for its playlist to be loaded by the station's manager. */
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = newBroadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * A playlist manager loaded a playlist. If the service holds the same list, it takes the new
	 * instance; if a play request waits for it, it is played.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && loaded != null) {
					if (loaded.id != null && loaded.id.equals(instance.pendingPlaylistId)) {
						instance.pendingPlaylistId = null;
						instance.setPlaylist(loaded);
						instance.play(instance.pendingIndex);
					} else {
						instance.takeOver(loaded);
					}
				}
			}
		});
	}

	/** A playlist manager expanded a playlist; the service takes it if it holds the same list. */
	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && expanded != null) {
					instance.takeOver(expanded);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The download's autoplay: the station's manager loads the playlist first, and
				// onPlaylistLoaded plays it.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					pendingPlaylistId = playlistId;
					pendingIndex = index;
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
			stopSelf();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				startTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The same list (maybe another instance) keeps the current track. Another list stops what is
	 * playing. With auto-play on, the playlist's current track starts at once.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if (newPlaylist != null && newPlaylist.isSamePlaylist(playlist)) {
			takeOver(newPlaylist);
		} else {
			stop();
			playlist = newPlaylist;
		}
		if (autoPlay && playlist != null) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True when the track comes over the network rather than from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** True when nothing is being played or prepared. */
	public boolean isStopped() {
		return state == PlaybackState.Stopped || currentItem == null;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	/** The position in seconds, or -1 when no track is playing or paused. */
	public int getPosition() {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			return player.getCurrentPosition() / 1000;
		}
		return -1;
	}

	public void seekTo(int seconds) {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			player.seekTo(seconds * 1000);
			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", seconds);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public String getNowPlayingText() {
		if (currentItem == null || currentItem.title == null || currentItem.title.length() == 0) {
			return getString(R.string.no_track);
		}
		return currentItem.title;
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

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	/** Moves on as the playlist's shuffle and repeat modes say, or stops at the end. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player && playlist != null) {
			playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
			if (playlist.getCurrentIndex() == -1) {
				stop();
			} else {
				startTrack(playlist.getCurrentIndex());
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Plays the playlist's track at index (-1: the current one, else the first). The track already
	 * held is resumed when paused and left alone when playing.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		if (currentItem != null && index == playlist.getCurrentIndex() && AudioItem.areSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
				startForeground(R.id.audio_service_notification, buildNotification());
			}
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			stop();
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(text);
		setState(PlaybackState.Preparing);
		startForeground(R.id.audio_service_notification, buildNotification());
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			stopForeground(false);
		}
	}

	private void stop() {
		if (player == null && state == PlaybackState.Stopped) {
			return;
		}
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	/** The track cannot be played: stop, then tell the screens. */
	private void fail() {
		stop();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_open_audio_file));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** The same list in a new instance: take it, keeping the current track where its URL still is. */
	private void takeOver(Playlist fresh) {
		if (fresh == playlist || !fresh.isSamePlaylist(playlist)) {
			return;
		}
		if (currentItem != null) {
			int index = fresh.indexOfUri(currentItem.url);
			if (index != -1) {
				fresh.setCurrentIndex(index);
			}
		}
		fresh.playbackState = state;
		playlist = fresh;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
		if (newState == PlaybackState.Playing) {
			handler.removeCallbacks(positionTicker);
			handler.post(positionTicker);
		}
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Its tap reopens the screen that owns the playlist. */
	private Notification buildNotification() {
		String owner = playlist.ownerClassName != null ? playlist.ownerClassName
				: "quavonix.country.radio.ws." + playlist.folder;
		Intent open = new Intent().setClassName(this, owner);
		open.putExtra("fromNotification", true);
		open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.name)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}
}
