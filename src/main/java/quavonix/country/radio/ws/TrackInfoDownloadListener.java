/*
 * Receives a TrackInfoTask result for one AudioItem and forwards it to the Radio53208 instance.
 */
package quavonix.country.radio.ws;

final class TrackInfoDownloadListener implements TrackInfoTask.ResultListener {

		final Radio53208 radio;
		final AudioItem item;
	    
		TrackInfoDownloadListener(final Radio53208 player, final AudioItem trackAudioItem) {
			this.radio = player;
			item = trackAudioItem;
		}

	    @Override
	    public final void onError(final String result, final int errorNumber) {
	            // Only error numbers -3 and -1 store the result text in radio.lastBadHtml; all
	            // other errors are ignored.
	            if( (errorNumber != -3) && (errorNumber != -1)) return;
	            	
	            radio.lastBadHtml = result;
	    }
	
	    @Override
	    public final void onResult(final ListenerStats stats) {
	    	Radio53208.access$3100(radio, item, stats);
	    }
}
