/*
 * Robolectric tests that send AudioService its play, pause, next, previous and stop actions
 * through onStartCommand, idling the main looper after each. They check the current item, the
 * playlist position, the foreground notification and the state and error broadcasts collected in
 * received. Every media source is a one-second track, so advancing the looper one second finishes
 * a track and exercises the repeat and shuffle handling. The static onPlaylistLoaded and
 * onPlaylistExpanded callbacks are tested for swapping playlists by id.
 */
package quavonix.country.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String EXTRA = "quavonix.country.radio.ws.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Each broadcast's state name, or its error message when it carries no state, in arrival
	 * order.
	 */
	private final List<String> received = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every data source is a playable one-second track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
		IntentFilter filter = new IntentFilter("quavonix.country.radio.ws.broadcast.STATE_CHANGED");
		filter.addAction("quavonix.country.radio.ws.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String state = intent.getStringExtra(EXTRA + "STATE");
				// ERROR broadcasts carry no STATE extra, so their message is recorded instead.
				received.add(state != null ? state : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	@Test
	public void playsPausesStopsAndMovesThroughThePlaylist() {
		// Built from the Radio53183 resource arrays. Its first track is a stream titled "Country
		// 53183 live".
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "Radio53183/radio_playlist";
		Playlist playlist = expander.withResources(context, R.array.Radio53183_track_files,
				R.array.Radio53183_track_titles, R.array.Radio53183_track_descriptions, R.array.Radio53183_track_types)
				.build();
		service.setPlaylist(playlist);

		send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0));
		assertTrue(service.isPlaying());
		assertEquals("Country 53183 live", service.getNowPlayingText());
		assertTrue(service.isStreaming());
		// The notification's content intent opens Radio53183 with fromNotification set.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("quavonix.country.radio.ws.Radio53183", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(new Intent(service.getPauseAction()));
		assertTrue(service.isPaused());
		send(new Intent(service.getPlayAction()));
		send(new Intent(service.getNextAction()));
		assertEquals(1, playlist.getCurrentIndex());
		send(new Intent(service.getPrevAction()));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		send(new Intent(service.getStopAction()));

		assertTrue(service.isStopped());
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
		// Play at index 0 gives Preparing and Playing, pause gives Paused, and play resumes
		// straight to Playing. Next and previous each add Preparing and Playing, and stop adds
		// Stopped: nine entries in all.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
				"Preparing", "Playing", "Stopped"), received);
	}

	@Test
	public void completionFollowsRepeatAndShuffle() {
		Playlist playlist = playlist("Radio53184/test", "a", "b", "c");
		service.setPlaylist(playlist);

		send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0));
		// With repeat off and sequential order, track a ending moves to b.
		complete();
		assertEquals("b", service.getCurrentItem().url);

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays b.
		complete();
		assertEquals("b", service.getCurrentItem().url);

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS goes from b to c, then wraps to a.
		complete();
		complete();
		assertEquals("a", service.getCurrentItem().url);

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		complete();
		// With shuffle on, the track after a must differ from a and must be playing.
		assertTrue(!"a".equals(service.getCurrentItem().url) && service.isPlaying());

		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Starting at the last index with repeat off, the end of the track stops playback and
		// clears the current item.
		send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2));
		complete();
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void playForAnotherPlaylistLoadsItFirst() {
		Intent load = new Intent("quavonix.country.radio.ws.Radio53184.PlaylistManager.action.LOAD");
		load.setClassName(context, "quavonix.country.radio.ws.Radio53184_PlaylistManager");
		// The play names a playlist the service does not hold, so it fires the load PendingIntent
		// and stays stopped.
		send(new Intent(service.getPlayAction())
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "Radio53184/test")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// A loaded playlist with another id is ignored.
		AudioService.onPlaylistLoaded(playlist("Radio53186/test", "x", "y"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());

		Playlist loaded = playlist("Radio53184/test", "a", "b");
		// A loaded playlist whose id matches becomes current and plays the requested index 1,
		// which is b.
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertEquals("b", service.getCurrentItem().url);
		assertTrue(service.isPlaying());
	}

	@Test
	public void sameListFromManagerReplacesInstanceKeepingTheTrack() {
		service.setPlaylist(playlist("Radio53184/test", "a", "b"));
		send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1));

		Playlist other = playlist("Radio53186/test", "b");
		// An expanded list with another id is ignored.
		AudioService.onPlaylistExpanded(other);
		Playlist fresh = playlist("Radio53184/test", "b", "c", "a");
		// Same id: the new instance replaces the old one, and the index follows b to its new
		// position 0.
		AudioService.onPlaylistExpanded(fresh);
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(fresh, service.getPlaylist());
		assertEquals(0, fresh.getCurrentIndex());
		assertTrue(service.isPlaying());
		// Only the first play's broadcasts appear, so the replacement does not restart playback.
		assertEquals(Arrays.asList("Preparing", "Playing"), received);
	}

	@Test
	public void unplayableTrackStopsWithAnError() {
		// Opening source a throws, so the play must give Stopped and then the error message.
		ShadowMediaPlayer.addException(DataSource.toDataSource("a"), new IOException("no such file"));
		service.setPlaylist(playlist("Radio53184/test", "a"));

		send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0));

		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Stopped", context.getString(R.string.unable_to_open_audio_file)), received);
	}

	private void send(Intent intent) {
		// Start id 1 each time; idling then runs the work the command posted.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the one-second track that has just started end, which starts the next one. */
	private void complete() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static Playlist playlist(String id, String... urls) {
		String[] types = new String[urls.length];
		Arrays.fill(types, "file");
		// The URLs double as titles and descriptions, and every type is "file".
		return new Playlist.PlaylistExpander(id, "Test").expand(urls, urls, urls, types).build();
	}
}
