/*
 * Closes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG, saying that track
 * info could not be fetched.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53206$18
  implements Runnable
{
  final Radio53206 owner;

  Radio53206$18(Radio53206 paramRadio53206)
  {
    this.owner = paramRadio53206;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
