/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53212$18 implements Runnable
{
	final Radio53212 radio;
	
    Radio53212$18(final Radio53212 radio)
    {
    	this.radio = radio;
    }
    
    @Override
    public final void run()
    {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
