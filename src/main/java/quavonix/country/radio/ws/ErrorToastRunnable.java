/*
 * Runnable that closes dialog 3 on the given Radio53207 and shows a long toast saying track info
 * could not be fetched.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class ErrorToastRunnable
        implements Runnable
{
    final Radio53207 radio;

    ErrorToastRunnable(Radio53207 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
