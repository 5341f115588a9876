package quavonix.country.radio.ws;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

import static org.junit.Assert.assertEquals;

/** The four stations whose screens only show the playlist, play a row and show track info. */
public class ShortStationScreensTest extends StationScreenJobs {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return stations("Radio53193", "Radio53196", "Radio53200", "Audio535536");
	}

	public ShortStationScreensTest(String station) {
		super(station);
	}

	@Test
	public void playsTheRowClicked() throws Exception {
		AudioService audio = host.service(AudioService.class);
		rowView(2).performClick();
		host.await(audio::isPlaying);
		assertEquals("http://localhost:8765/files/song.mp3", audio.getCurrentItem().url);
	}
}
