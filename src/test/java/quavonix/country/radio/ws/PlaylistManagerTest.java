/*
 * Drives one station's playlist manager directly through onHandleIntent and records the local
 * broadcasts it sends, filtered to its five result actions. Expand tests first set the manager's
 * current playlist to an unexpanded one, then send the station's resource array ids. They check
 * the saved result and reload it from its file. Load tests vary the file name and the maximum age,
 * and the cancel test checks that jobs after a CANCEL end in cancelled states. Broadcasts are read
 * only after the main looper is idled, because LocalBroadcastManager delivers them there.
 */
package quavonix.country.radio.ws;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** LOAD, EXPAND, SAVE and CANCEL through a station's playlist manager, with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions append "action.X" and broadcasts append "broadcast.X" to this prefix.
	 */
	private static final String MANAGER = "quavonix.country.radio.ws.Radio53183.PlaylistManager.";
	/**
	 * Prefix of every extra key that the tests put or read, such as EXTRA + "STATUS".
	 */
	private static final String EXTRA = "quavonix.country.radio.ws.PlaylistManager.extra.";
	private static final String FILE = "Radio53183_playlist.json";
	private static final String ID = "Radio53183/radio_playlist_328279_271569_53183";


	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The receiver in setUp appends here in delivery order, so index 0 is the first broadcast
	 * since the list was last cleared.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Radio53183_PlaylistManager manager;

	@BeforeClass
	public static void startServer() throws Exception {
		Host.serveStations();
	}

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			// Each filter entry is the full name, such as MANAGER + "broadcast.PLAYLIST_SAVED";
			// broadcasts with other names are not recorded.
			filter.addAction(MANAGER + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Each test gets a new manager, but the current playlist is held statically, so every test
		// sets it before acting.
		manager = Robolectric.buildService(Radio53183_PlaylistManager.class).create().get();
	}

	@Test
	public void expandFetchesThePlsSavesAndTheSavedPlaylistLoadsFresh() {
		// SAVE_AFTER_EXPANDING is true, so this one call is expected to broadcast
		// PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
		manager.onHandleIntent(expandIntent());

		assertEquals(PlaylistStatus.SAVED, Radio53183_PlaylistManager.getStatus(app));
		assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcast(0).getAction());
		assertEquals(ID, broadcast(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", broadcast(1).getAction());
		Playlist expanded = Radio53183_PlaylistManager.getCurrentPlaylist();
		// Expanding keeps four items, and item 1 becomes the live stream with a title and URL
		// taken from the local server's data.
		assertEquals(4, expanded.size());
		AudioItem live = expanded.getItem(1);
		assertEquals("http://localhost:8765/stream", live.url);
		assertEquals("Country Stand-in", live.title);
		assertEquals(AudioItem.TrackType.LIVE_STREAM, live.source);
		assertEquals("Radio53183", expanded.folder);

		// Clears the static playlist, so the checks below pass only if LOAD rebuilt it from the
		// file.
		Radio53183_PlaylistManager.setCurrentPlaylist(null);
		// A maximum age of one day (86,400,000 ms) makes the file that was just saved FRESH.
		manager.onHandleIntent(loadIntent(FILE, 24 * 60 * 60 * 1000L));
		assertEquals(PlaylistStatus.FRESH, Radio53183_PlaylistManager.getStatus(app));
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", broadcast(2).getAction());
		Playlist loaded = Radio53183_PlaylistManager.getCurrentPlaylist();
		assertEquals(ID, loaded.id);
		assertEquals(expanded.size(), loaded.size());
		assertEquals(live.url, loaded.getUrl(1));
		assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(3).source);
	}

	@Test
	public void expandHandsThePlayingServiceTheExpandedPlaylist() {
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		Intent expand = expandIntent();
		// The service is given the unexpanded playlist that expandIntent just made current, so the
		// check at the end passes only if the expanded result reaches the service.
		audio.setPlaylist(Radio53183_PlaylistManager.getCurrentPlaylist());

		manager.onHandleIntent(expand);
		ShadowLooper.idleMainLooper();
		assertEquals("http://localhost:8765/stream", audio.getPlaylist().getUrl(1));
	}

	@Test
	public void loadReportsAnOldPlaylistStaleAndAMissingOneNotFound() throws Exception {
		manager.onHandleIntent(expandIntent());
		ShadowLooper.idleMainLooper();
		// Clearing the list makes the indices below start at 0 for the LOAD results.
		broadcasts.clear();
		// Sleeping makes the saved file at least 5 ms old, which is older than the 1 ms limit of
		// the next load.
		Thread.sleep(5);

		// With a 1 ms maximum age, the file counts as STALE and is not loaded, and the broadcast
		// names that status.
		manager.onHandleIntent(loadIntent(FILE, 1));
		assertEquals(PlaylistStatus.STALE, Radio53183_PlaylistManager.getStatus(app));
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", broadcast(0).getAction());
		assertEquals("STALE", broadcast(0).getStringExtra(EXTRA + "STATUS"));

		// A file that was never saved gives NOT_FOUND, reported as broadcast(1) after the STALE
		// one.
		manager.onHandleIntent(loadIntent("Radio53183_missing.json", 0));
		assertEquals(PlaylistStatus.NOT_FOUND, Radio53183_PlaylistManager.getStatus(app));
		assertEquals("NOT_FOUND", broadcast(1).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelCancelsTheExpanderAndTheLoadsThatFollow() {
		manager.onHandleIntent(expandIntent());
		// CANCEL is sent through onStartCommand, and both the expand and the load that follow it
		// still end cancelled.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, app, Radio53183_PlaylistManager.class), 0, 1);

		ShadowLooper.idleMainLooper();
		// The count is taken after idling, so the check below proves that exactly one new
		// broadcast, ERROR, followed.
		int sent = broadcasts.size();
		manager.onHandleIntent(expandIntent());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio53183_PlaylistManager.getStatus(app));
		ShadowLooper.idleMainLooper();
		assertEquals(sent + 1, broadcasts.size());
		assertEquals(MANAGER + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// A LOAD after the cancel ends as CANCELLED_LOADING, and its error carries the file name.
		manager.onHandleIntent(loadIntent(FILE, 0));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio53183_PlaylistManager.getStatus(app));
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(FILE, lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
	}

	/** What the station screen sends: its playlist, still unexpanded, and the arrays to expand it from. */
	private Intent expandIntent() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.ownerClassName = "quavonix.country.radio.ws.Radio53183";
		// The unexpanded playlist goes in as the manager's current one, and the intent carries
		// only resource array ids and the file name.
		Radio53183_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, app, Radio53183_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio53183_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio53183_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio53183_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio53183_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// Asking for a save is what produces the SAVED broadcast and the file that LOAD reads.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent loadIntent(String file, long maxAgeMillis) {
		Intent intent = new Intent(MANAGER + "action.LOAD", null, app, Radio53183_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", file);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	private Intent broadcast(int index) {
		// Idles first because local broadcasts arrive on the main looper; without this the list
		// could still be empty.
		ShadowLooper.idleMainLooper();
		return broadcasts.get(index);
	}

	private Intent lastBroadcast() {
		ShadowLooper.idleMainLooper();
		return broadcasts.get(broadcasts.size() - 1);
	}
}
