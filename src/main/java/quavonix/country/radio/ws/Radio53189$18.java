package quavonix.country.radio.ws;

import android.widget.Toast;

// accesses the main radio object
final class Radio53189$18 implements Runnable
{
	final Radio53189 radio;

	Radio53189$18(Radio53189 radio)
	{
		this.radio = radio;
	}

	// shows an error message for track info
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the error toast appears.
		radio.removeDialog(3);
		// The radio object is used as the toast's context.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
