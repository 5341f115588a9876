package quavonix.country.radio.ws;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio53186 radio;

    TrackInfoErrorRunnable(final Radio53186 radio) {
        this.radio = radio;
    }

    /**
     * Removes dialog 3, then reports the failure with a long toast.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
