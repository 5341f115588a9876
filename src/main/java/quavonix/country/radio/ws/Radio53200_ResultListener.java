/*
 * Listens to a download made for one audio item: codes -3 and -1 keep the returned text in the
 * owner's lastBadHtml, and a result goes to the owner's showTrackInfo.
 */
package quavonix.country.radio.ws;

final class Radio53200_ResultListener implements Downloader.ResultListener
{
	final Radio53200 owner;
	final AudioItem item;

	Radio53200_ResultListener(Radio53200 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onStatus(String resultString, int resultCode)
	{
		switch (resultCode)
		{
			case -3:
			case -1:
			{
				this.owner.lastBadHtml = resultString;
			}
		}
	}

	@Override
	public final void onResult(ListenerStats listenerStats)
	{
		this.owner.showTrackInfo(this.item, listenerStats);
	}
}
