/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string to the user in a
 * long toast.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53204$18 implements Runnable {
    final Radio53204 radio;

    Radio53204$18(Radio53204 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
