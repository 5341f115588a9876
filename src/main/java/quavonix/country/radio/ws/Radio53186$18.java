/*
 * Closes the radio screen's dialog 3, then shows a long toast saying that the track info could not
 * be fetched.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53186$18 implements Runnable {
    final Radio53186 radio;

    Radio53186$18(final Radio53186 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
