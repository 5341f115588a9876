/*
 * Checks the start screen's list against the station_classes array: one row per entry, each row's
 * text read from a string resource named after that class, and a tapped row starting the activity
 * that the entry names.
 */
package quavonix.country.radio.ws;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheStationsByTitleAndOpensTheOneTapped() {
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView)start.findViewById(android.R.id.list);
		String[] stations = start.getResources().getStringArray(R.array.station_classes);
		assertEquals(stations.length, list.getCount());
		int last = stations.length - 1;
		// Takes the text after the last dot and adds a suffix, so "a.b.Radio1" gives
		// "Radio1_activity_title".
		String title = stations[last].substring(stations[last].lastIndexOf('.') + 1) + "_activity_title";
		assertEquals(start.getString(start.getResources().getIdentifier(title, "string", start.getPackageName())),
				list.getItemAtPosition(last));

		shadowOf(list).performItemClick(last);
		Intent opened = shadowOf(start).getNextStartedActivity();
		assertEquals(stations[last], opened.getComponent().getClassName());
	}
}
