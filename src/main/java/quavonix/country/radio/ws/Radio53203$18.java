/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53203$18
  implements Runnable
{
  final Radio53203 radio;

  Radio53203$18(Radio53203 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
