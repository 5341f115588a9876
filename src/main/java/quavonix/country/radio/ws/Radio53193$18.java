/*
 * Radio53193's error task, posted when dialog 3 opens with no pending item: it closes dialog 3 and
 * shows a long failure toast.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53193$18 implements Runnable {
    	final Radio53193 radio;
    	Radio53193$18(Radio53193 activity) {
    		radio = activity;
    	}
    	
        @Override
        public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
