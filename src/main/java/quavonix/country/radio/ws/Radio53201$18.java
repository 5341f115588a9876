/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53201$18 implements Runnable {
    final Radio53201 radio;

    Radio53201$18(
            final Radio53201 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
