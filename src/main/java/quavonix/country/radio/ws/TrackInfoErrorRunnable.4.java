/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio53209 owner;

	TrackInfoErrorRunnable(final Radio53209 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
