/*
 * Runs when track info cannot be fetched: removes dialog 3 and shows a long error toast.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio535536 activity;
	
	TrackInfoErrorTask(Audio535536 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
