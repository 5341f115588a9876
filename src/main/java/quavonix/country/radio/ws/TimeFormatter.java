package quavonix.country.radio.ws;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** "m:ss", or "h:mm:ss" from an hour on. A negative position (none) shows "0:00". */
	public static String format(int seconds) {
		int s = Math.max(seconds, 0);
		if (s >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}
}
