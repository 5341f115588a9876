/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53184$18 implements Runnable {

	final Radio53184 radio;
	
	Radio53184$18(Radio53184 radio53184){
		radio = radio53184;
	}
	
	public final void run(){
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
