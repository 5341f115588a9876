/*
 * Runs the same station-screen checks once for each station named below. Every test drives the
 * screen held by StationScreenJobs through clicks, menu items and main-looper time. It then checks
 * the playback or cache service, the saved preferences or the started intents. Playback tests wait
 * with host.await before asserting, because the service changes state apart from the click.
 */
package quavonix.country.radio.ws;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the full station screens, from their launch by the start screen. */
public class StationScreensTest extends StationScreenJobs {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return stations("Radio53183", "Radio53184", "Radio53186", "Radio53187", "Radio53189", "Radio53192",
				"Radio53194", "Radio53201", "Radio53202", "Radio53203", "Radio53204", "Radio53205",
				"Radio53206", "Radio53207", "Radio53208", "Radio53209", "Radio53211", "Radio53212");
	}

	public StationScreensTest(String station) {
		super(station);
	}

	@Test
	public void playsPausesAndStops() throws Exception {
		AudioService audio = host.service(AudioService.class);
		screen.findViewById(R.id.play).performClick();
		host.await(audio::isPlaying);
		// The title must carry the station's number: for "Radio53183" the last five characters
		// give "Country 53183".
		assertTrue(text(R.id.track_title).contains("Country " + station.substring(station.length() - 5)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Two seconds of main-looper time must move the elapsed-time label to "0:02".
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("0:02", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		host.await(audio::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The time blinks while paused.
		assertEquals(2, blinkStates());
		// A stopped screen stops blinking, and blinks again once it is back.
		controller.stop();
		assertEquals(1, blinkStates());
		controller.start();
		host.run();
		assertEquals(2, blinkStates());

		screen.findViewById(R.id.stop).performClick();
		host.await(() -> audio.getState() == AudioService.PlaybackState.Stopped);
	}

	/**
	 * Samples the label's visibility six times, 250 ms apart over 1.5 s of main-looper time, and
	 * counts the distinct values. A result of 2 means it changed at least once; 1 means it stayed
	 * put.
	 */
	private int blinkStates() {
		Set<Integer> shown = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			shown.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return shown.size();
	}

	@Test
	public void keepsShuffleAndRepeatAndHandsThemToTheService() throws Exception {
		AudioService audio = host.service(AudioService.class);
		screen.findViewById(R.id.play).performClick();
		host.await(audio::isPlaying);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		host.run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		// The preferences file is named after the audio activity class. Its whole map is the
		// failure message, so a miss shows what was stored.
		String prefs = screen.getSharedPreferences("quavonix.country.radio.ws.AudioActivity", Context.MODE_PRIVATE).getAll().toString();
		assertTrue(prefs, prefs.contains("SHUFFLE") && prefs.contains("ALL_TRACKS"));
	}

	@Test
	public void theIndicatorsCycleRepeatAndToggleShuffle() {
		// Calls the screen's own click handler with bare views that carry only the indicator ids.
		// The cast fails if the screen is not a View.OnClickListener.
		View.OnClickListener clicks = (View.OnClickListener) screen;
		View repeat = new View(screen);
		repeat.setId(R.id.indicator_repeat);
		View shuffle = new View(screen);
		shuffle.setId(R.id.indicator_shuffle);
		SharedPreferences prefs = screen.getSharedPreferences("quavonix.country.radio.ws.AudioActivity", Context.MODE_PRIVATE);
		StringBuilder modes = new StringBuilder();
		// After each click, reads the key that indicator writes: REPEAT_MODE for repeat,
		// PLAYLIST_MODE for shuffle.
		for (View indicator : new View[] {repeat, repeat, repeat, shuffle, shuffle}) {
			clicks.onClick(indicator);
			modes.append(prefs.getString(indicator == repeat ? "REPEAT_MODE" : "PLAYLIST_MODE", null)).append(' ');
		}
		// Repeat goes ONE_TRACK, ALL_TRACKS, OFF, so it started at OFF and wraps around; shuffle
		// goes to SHUFFLE and back to SEQUENTIAL. The trailing space is the separator appended
		// after each value.
		assertEquals("ONE_TRACK ALL_TRACKS OFF SHUFFLE SEQUENTIAL ", modes.toString());
	}

	@Test
	public void sharesWhatItIsListeningTo() {
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertNotNull(sent);
		// A chooser wraps the ACTION_SEND intent in its EXTRA_INTENT; an unwrapped intent is
		// checked as it is.
		Intent share = Intent.ACTION_CHOOSER.equals(sent.getAction()) ? sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));
	}

	@Test
	public void goesUpToTheStartScreen() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
	}

	@Test
	public void bindsTheAudioCacheWhoseRecordsFollowThePlayback() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		screen.findViewById(R.id.play).performClick();
		host.await(() -> cache.getCacheItem("http://localhost:8765/stream").state == CacheItem.CacheState.STREAMING);
		screen.findViewById(R.id.pause).performClick();
		host.await(() -> cache.getCacheItem("http://localhost:8765/stream").state == CacheItem.CacheState.PAUSED);
	}
}
