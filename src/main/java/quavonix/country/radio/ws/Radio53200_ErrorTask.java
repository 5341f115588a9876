/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package quavonix.country.radio.ws;

import android.widget.Toast;

final class Radio53200_ErrorTask implements Runnable
{
	final Radio53200 owner;

	Radio53200_ErrorTask(Radio53200 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
