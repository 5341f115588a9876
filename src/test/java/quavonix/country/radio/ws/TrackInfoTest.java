/*
 * Checks the background loaders and the stats parser on their own, then one station screen's
 * handling of a failed track lookup. Downloader and RemoteInfoLoader run as async tasks. Their
 * background work runs inline on execute, but their results arrive only when the main looper is
 * idled. The recorder keeps each callback argument in order, so a test can compare the whole
 * sequence.
 */
package quavonix.country.radio.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final List<Object> reports = new ArrayList<>();

	/**
	 * onStatus adds two entries, first its string and then its code, and onResult adds one. A
	 * failure therefore reads as url, code, stats.
	 */
	private final Downloader.ResultListener recorder = new Downloader.ResultListener() {
		@Override
		public void onStatus(String html, int code) {
			reports.add(html);
			reports.add(code);
		}

		@Override
		public void onResult(ListenerStats stats) {
			reports.add(stats);
		}
	};

	@Before
	public void runTasksInline() {
		// Runs each async task's background work on the calling thread, so execute returns with
		// that work already done.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void downloaderReadsTheStationStatsPage() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reports.
		StationServer server = StationServer.start(0);
		try {
			new Downloader(recorder).execute("http://localhost:" + server.port() + "/stream");
			shadowOf(getMainLooper()).idle();
		} finally {
			server.stop();
		}
		assertEquals(1, reports.size());
		ListenerStats stats = (ListenerStats)reports.get(0);
		// The stats page always writes 1 in the status field. currentListeners is 0 because no
		// stream connection is open while the page is read.
		assertEquals(1, stats.online);
		assertEquals(0, stats.currentListeners);
		assertTrue(stats.bitrate > 0);
		assertTrue(stats.getSongTitle().length() > 0);
	}

	@Test
	public void downloaderFailureGivesCodeAndRequestedUrlThenEmptyStats_andCancelGivesNothing() {
		// Port 1 on localhost is expected to refuse the connection, so the download fails.
		String url = "http://localhost:1/stream";
		new Downloader(recorder).execute(url);
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList(url, -1, ListenerStats.empty()), reports);

		reports.clear();
		Downloader cancelled = new Downloader(recorder);
		cancelled.execute(url);
		// cancel comes before the main looper is idled, so the result already computed inline must
		// never reach the listener.
		cancelled.cancel(true);
		shadowOf(getMainLooper()).idle();
		assertTrue(reports.isEmpty());
	}

	@Test
	public void statsPageParsing() {
		// Fields are read as current, status, peak, max, unique, bitrate. Everything after the
		// sixth comma is the title, so the title's own comma is kept.
		ListenerStats stats = ListenerStats.from("<html><body>3,1,5,32,4,128,Artist - Song, live</body></html>");
		assertEquals(Arrays.asList(3, 1, 5, 32, 4, 128), Arrays.asList(stats.currentListeners, stats.online,
				stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate));
		assertEquals("Artist - Song, live", stats.getSongTitle());

		// A page without the numbers, or one with a non-number field such as "five", gives the
		// same shared empty instance, which assertSame checks by identity.
		assertSame(ListenerStats.empty(), ListenerStats.from("<html><body>Not found</body></html>"));
		assertSame(ListenerStats.empty(), ListenerStats.from("3,1,five,32,4,128,Song"));
		assertEquals("", ListenerStats.empty().getSongTitle());
	}

	@Test
	public void remoteInfoLoaderReadsArtistAlbumYear_emptyWithoutTags_nullWhenTheRetrieverFails() {
		String url = "http://localhost:8765/files/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String unreadable = "http://localhost:8765/files/unreadable.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
		List<TrackInfo> infos = new ArrayList<>();

		new RemoteInfoLoader(infos::add).execute(url);
		// No metadata is registered for other.mp3, so each field comes back as an empty string
		// rather than null.
		new RemoteInfoLoader(infos::add).execute("http://localhost:8765/files/other.mp3");
		new RemoteInfoLoader(infos::add).execute(unreadable);
		shadowOf(getMainLooper()).idle();

		assertEquals(Arrays.asList("Artist", "Album", "1999"),
				Arrays.asList(infos.get(0).artist, infos.get(0).album, infos.get(0).year));
		assertEquals(Arrays.asList("", "", ""), Arrays.asList(infos.get(1).artist, infos.get(1).album, infos.get(1).year));
		// The retriever's exception reaches the callback as a null info.
		assertNull(infos.get(2));
	}

	@Test
	public void radio53202ToastsAFailedLookupAndOpensNoInfoDialog() throws Exception {
		Host.serveStations();
		String url = "http://localhost:8765/files/song.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
		// The empty braces make an anonymous subclass, so this single station runs outside the
		// parameterized runner.
		StationScreenJobs station = new StationScreenJobs("Radio53202") {};
		station.launch();
		Activity screen = station.screen;

		station.contextItem(6, 2);
		String failed = screen.getString(R.string.unable_to_get_track_info);
		station.host.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		station.host.run();

		// No dialog with id 2 may exist, and the last shown dialog, if any, must already be
		// closed.
		assertNull(shadowOf(screen).getDialogById(2));
		Dialog progress = shadowOf(screen).getDialogById(shadowOf(screen).getLastShownDialogId());
		assertTrue(progress == null || !progress.isShowing());
	}
}
