/*
 * Closes dialog 3 on the Radio53208 instance and shows a long toast saying that track info could
 * not be obtained.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio53208 wrapper;
	
	TrackInfoErrorRunnable(final Radio53208 player) {
		wrapper = player;		
	}
	
	@Override
	public final void run() {
	        wrapper.removeDialog(3);
	        Toast.makeText(wrapper, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
