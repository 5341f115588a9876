package quavonix.country.radio.ws;

import android.widget.Toast;

/**
 * @brief Shows an error message when track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio53211 radio;

    TrackInfoErrorRunnable(Radio53211 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Remove progress indicator.
        radio.removeDialog(3);

        // Unlike the success paths, control states are not restored and no dialog is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
