/*
 * Closes dialog 3 on the owning activity, then shows a toast saying the track info could not be
 * fetched.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class TrackInfoMissingRunnable
implements Runnable {
	final Radio53194 owner;

	TrackInfoMissingRunnable(Radio53194 radio) {
		this.owner = radio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Toast duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
