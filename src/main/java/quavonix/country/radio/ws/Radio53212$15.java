/*
 * Handles a download's outcome for one audio item: it keeps the returned HTML on the activity for
 * result codes -3 and -1, and passes listener stats to an activity accessor.
 */
package quavonix.country.radio.ws;

final class Radio53212$15 implements Downloader.ResultListener
{
	final Radio53212 radio;
	final AudioItem item;
	
    Radio53212$15(final Radio53212 radio, final AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onResult(final String html, final int result)
    {
        // Any other result code leaves lastBadHtml unchanged.
        switch (result) {
			case -3:
			case -1: {
				// Keep the HTML for these result codes
	            radio.lastBadHtml = html;
				break;
			}
        }
    }

    @Override
    public final void onStats(ListenerStats listenerStats)
    {
		Radio53212.access$3100(radio, item, listenerStats);
    }
}
