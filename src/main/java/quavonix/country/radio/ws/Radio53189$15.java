package quavonix.country.radio.ws;

// accesses the main radio object
final class Radio53189$15 implements TrackInfoRequest.ResultListener
{
	final Radio53189 radio;
	final AudioItem item;

	Radio53189$15(Radio53189 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	// remembers the response for result codes -3 and -1
	@Override
	public final void onResultCode(final String html, final int status)
	{
		// Only codes -3 and -1 keep the response HTML. Other codes are ignored.
		switch (status)
		{
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}

	// gets track information from the result
	@Override
	public final void onTrackLoaded(final ListenerStats stats)
	{
		// Track details are applied to the item this listener was created for.
		radio.loadTrackInfo(item, stats);
	}
}
