/*
 * Receives download callbacks for one AudioItem. For codes -3 and -1 the returned html is kept as
 * lastBadHtml on the activity, and each result is passed to showTrackInfo together with the item.
 */
package quavonix.country.radio.ws;

final class TrackLoadListener implements Downloader.ResultListener {
    	final Radio53193 radio;
    	final AudioItem item;
    	
    	TrackLoadListener(Radio53193 activity, AudioItem item) {
    		this.radio = activity;
    		this.item = item;
    	}
    	
    	@Override
    	public final void onStatus(String html, int code) {
    		switch (code) {
    			case -3:
      			case -1:
        			radio.lastBadHtml = html;
    				break;
    		}
    	}
    	
    	@Override
    	public final void onResult(final ListenerStats stats) {
    		radio.showTrackInfo(item, stats);
    	}
    	
}
