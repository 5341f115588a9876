/*
 * Tests Playlist and its nested expander and loader without a screen. It covers index moves under
 * each repeat mode and under shuffle, and expansion of "playlist" tracks by fetching from the
 * local server on port 8765. It also checks the types in the station arrays, a save and load round
 * trip, and the two ways a load fails. startServer brings the server up before the class runs.
 */
package quavonix.country.radio.ws;

import android.app.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The playlist's rules: moving between tracks, expanding, and its file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {


	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		Host.serveStations();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist playlist = threeFiles();
		playlist.setCurrentIndex(2);
		// With repeat off, a MANUAL advance from the last index (2) gives -1 instead of wrapping.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals("repeat off stops at the end", -1, playlist.getCurrentIndex());
		// END_OF_TRACK from -1 goes to 0, and previous at 0 stays at 0 with repeat off.
		playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK holds index 0 at END_OF_TRACK, but a MANUAL advance still moves on to 1.
		playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: END_OF_TRACK at 2 goes to 0, and previous at 0 goes back to
		// 2.
		playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMovesToAnotherTrack() {
		Playlist playlist = threeFiles();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		// Over 20 advances among three tracks, each move must land on a valid index other than the
		// current one.
		for (int i = 0; i < 20; i++) {
			int before = playlist.getCurrentIndex();
			playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
			assertNotEquals(before, playlist.getCurrentIndex());
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
		}
	}

	@Test
	public void expandReplacesAnM3uByItsStreamsAndFailsOnAMissingPlaylist() {
		// The four arrays run in parallel: files, titles, descriptions, types. The "playlist" type
		// replaces its entry by the streams the fetched m3u names, which is one stream here.
		Playlist playlist = new Playlist.PlaylistExpander("Radio53183/x", "X")
				.expand(new String[] {"http://localhost:8765/listen.m3u"}, new String[] {"Live"},
						new String[] {"d"}, new String[] {"playlist"})
				.build();
		assertEquals(1, playlist.size());
		assertEquals("http://localhost:8765/stream", playlist.getUrl(0));
		assertEquals("Country Stand-in", playlist.getItem(0).title);
		assertTrue(playlist.getItem(0).source.isLive());

		Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Radio53183/x", "X")
				.expand(new String[] {"http://localhost:8765/none.pls"}, new String[] {"Live"},
						new String[] {"d"}, new String[] {"playlist"});
		// When the playlist URL is absent from the server, the expander's build returns null
		// instead of a playlist.
		assertNull(missing.build());
	}

	@Test
	public void stationArraysNeedExpandingAndBuildStraightWithoutIt() {
		// The station arrays hold a track that needs expanding, yet withResources builds without
		// fetching, so item 1 stays REMOTE_PLAYLIST.
		assertTrue(Playlist.isExpandable(app, R.array.Radio53183_track_types, R.array.Radio53183_track_files));
		Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Radio53183_track_files,
				R.array.Radio53183_track_titles, R.array.Radio53183_track_descriptions, R.array.Radio53183_track_types)
				.build();
		assertEquals(4, playlist.size());
		assertEquals(AudioItem.TrackType.REMOTE_PLAYLIST, playlist.getItem(1).source);
		assertTrue(playlist.getItem(2).isDownloadable());
		assertTrue(playlist.getItem(3).isAsset());
	}

	@Test
	public void loaderRoundTripsThePlaylistAndTellsAMissingFileFromABadOne() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio53183/list", "List");
		expander.ownerClassName = "quavonix.country.radio.ws.Radio53183";
		expander.author = "Someone";
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist playlist = expander.expand(new String[] {"http://localhost:8765/stream", "song.mp3"},
				new String[] {"Live", "Song"}, new String[] {"", "bundled"}, new String[] {"stream", "asset"}).build();
		// Index 1 is saved, so the loaded current item must be the asset with the description
		// "bundled".
		playlist.setCurrentIndex(1);
		// Taken before the save, so loader.timestamp >= before shows that the file records when it
		// was saved.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "list.json");
		Playlist loaded = loader.createPlaylist(app);
		assertTrue(loader.timestamp >= before);
		assertEquals("Radio53183/list", loaded.id);
		assertEquals("List", loaded.name);
		// In both shown cases, folder equals the part of the id before '/'.
		assertEquals("Radio53183", loaded.folder);
		assertEquals("quavonix.country.radio.ws.Radio53183", loaded.ownerClassName);
		assertEquals("Someone", loaded.author);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("bundled", loaded.getCurrentItem().description);
		assertTrue(AudioItem.areSame(playlist.getItem(0), loaded.getItem(0)));

		try {
			// A file that does not exist must throw FileNotFoundException.
			new Playlist.PlaylistLoader().load(app, "none.json");
			fail();
		} catch (FileNotFoundException e) {
			// a missing file
		}
		// The file exists but holds only "{", so load must throw an IOException other than
		// FileNotFoundException and mark the loader failed.
		FileOutputStream out = app.openFileOutput("bad.json", 0);
		out.write("{".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		try {
			bad.load(app, "bad.json");
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException e) {
			assertTrue(bad.hasFailed());
		}
	}

	private static Playlist threeFiles() {
		// Each name serves as file, title and description for its "file" track.
		String[] three = {"a", "b", "c"};
		return new Playlist.PlaylistExpander("Radio53183/three", "Three")
				.expand(three, three, three, new String[] {"file", "file", "file"}).build();
	}
}
