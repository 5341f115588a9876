/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53202$18 implements Runnable {
    final Radio53202 radio53202;

    Radio53202$18(final Radio53202 radio53202) {
        this.radio53202 = radio53202;
    }

    @Override
    public final void run() {
        this.radio53202.removeDialog(3);
        Toast.makeText(this.radio53202, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
