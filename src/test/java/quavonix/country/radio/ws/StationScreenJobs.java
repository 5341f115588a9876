/*
 * Shared base for the parameterized station screen tests: each runner instance gets one station
 * name and launches that station's activity in a new Host. The launch waits until the playlist has
 * four rows and the expanded stream shows in row 1. Helpers lay out the RecyclerView to read rows,
 * choose context menu items, and wait for dialog 2 to collect the track info texts. Subclasses
 * supply the stations through a Parameters method that calls stations.
 */
package quavonix.country.radio.ws;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every station screen does, the four short ones included, from its launch. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class StationScreenJobs {

	/**
	 * Wraps each name in a one-element array, the shape the parameterized runner passes to the
	 * constructor.
	 */
	static Collection<Object[]> stations(String... names) {
		List<Object[]> list = new ArrayList<>();
		for (String station : names) {
			list.add(new Object[] {station});
		}
		return list;
	}


	@BeforeClass
	public static void startServer() throws Exception {
		Host.serveStations();
	}

	final String station;
	Host host;
	ActivityController<? extends Activity> controller;
	Activity screen;
	RecyclerView recycler;

	StationScreenJobs(String station) {
		this.station = station;
	}

	@Before
	public void launch() throws Exception {
		// A new Host for each test gives it new services and bindings.
		host = new Host();
		Class<? extends Activity> type = Class.forName("quavonix.country.radio.ws." + station).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		recycler = screen.findViewById(R.id.recycler);
		// The .pls track is expanded by the station's manager into the stream it names.
		host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4
				&& rowText(1).contains("Country Stand-in"));
	}

	View rowView(int position) {
		// Measures and lays out on every call so findViewByPosition sees bound rows; a row outside
		// the 800 px height would come back null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.getLayoutManager().findViewByPosition(position);
	}

	String rowText(int position) {
		View row = rowView(position);
		// A missing row reads as "", so the wait condition in launch stays false instead of
		// throwing.
		return row == null ? "" : ((TextView)row.findViewById(R.id.row_title)).getText().toString();
	}

	String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	void contextItem(int group, int position) {
		// The item's id is the row position, and the group picks which menu handles it.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	String trackInfo() throws Exception {
		// getLastShownDialogId is checked for null first, because comparing it with 2 unboxes it.
		host.await(() -> shadowOf(screen).getLastShownDialogId() != null && shadowOf(screen).getLastShownDialogId() == 2);
		Dialog dialog = shadowOf(screen).getDialogById(2);
		StringBuilder text = new StringBuilder();
		// Each of the six fields is followed by a newline, so tests can match several lines in a
		// row.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = dialog.findViewById(id);
			text.append(view.getText()).append('\n');
		}
		return text.toString();
	}

	@Test
	public void showsItsPlaylist() {
		assertEquals("Song", rowText(2));
		assertEquals("Bundled song", rowText(3));
	}

	@Test
	public void showsListenerStatsOfTheLiveStream() throws Exception {
		// Track info for row 0, the live stream, must show the online status and a maximum of 32
		// listeners.
		contextItem(6, 0);
		String info = trackInfo();
		assertTrue(info, info.contains(screen.getString(R.string.metadata_status_online)));
		assertTrue(info, info.contains(screen.getString(R.string.metadata_max_listeners, 32)));
	}

	@Test
	public void showsArtistAlbumAndYearOfARemoteFile() throws Exception {
		String url = "http://localhost:8765/files/song.mp3";
		// The metadata shadow answers for this exact URL, which is where row 2's file resolves.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Country Stand-in");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		contextItem(6, 2);
		String info = trackInfo();
		// Title, artist, album and year must appear as consecutive lines.
		assertTrue(info, info.contains("Song\nThe Stand-ins\nCountry Stand-in\n2026\n"));
	}

	@Test
	public void showsTitleAndDescriptionOfABundledFileWithoutTags() throws Exception {
		// Row 3 has no tags, so the text starts with its title and ends with its description.
		contextItem(6, 3);
		String info = trackInfo();
		assertTrue(info, info.startsWith("Bundled song\n") && info.endsWith("\nA song that comes with the app\n"));
	}
}
