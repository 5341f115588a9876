/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53192ToastRunnable implements Runnable {
	final Radio53192 owner;

	Radio53192ToastRunnable(Radio53192 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
