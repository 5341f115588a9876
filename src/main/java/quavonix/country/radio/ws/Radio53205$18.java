/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved, using the
 * outer Radio53205 as context.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53205$18 implements Runnable {
	Radio53205$18(Radio53205 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio53205 outer;
}
