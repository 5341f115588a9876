/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using radio as the Context.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53196$18 implements Runnable {
    private final Radio53196 radio;
    
    Radio53196$18(Radio53196 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
