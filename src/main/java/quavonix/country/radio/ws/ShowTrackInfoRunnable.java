/*
 * Fills the Radio53193 track-info fields with only the item's own title and description, blanking
 * the rest. It then refreshes the views and swaps dialog 3 for dialog 2.
 */
package quavonix.country.radio.ws;

final class ShowTrackInfoRunnable implements Runnable {
    		final Radio53193 radio;
    		final AudioItem item;
    		
    		ShowTrackInfoRunnable(final Radio53193 activity, final AudioItem item) {
    			this.radio = activity;
    			this.item = item;
    		}
    		
	    	@Override
	    	public final void run() {
		    	radio.removeDialog(3);
	    		radio.clearTrackInfoTask();
	            radio.trackInfoTitle = item.title;
	            radio.trackInfoArtist = "";
	            radio.trackInfoAlbum = "";
	            radio.trackInfoYear = "";
	            radio.trackInfoShoutcast = "";
	            radio.trackInfoDescription = item.description;
	            radio.updateTrackInfoViews();
	            // Unlike the Radio53186 callback, this leaves the track-info scroll position as it
	            // was.
	            radio.showingTrackInfo = true;
	            radio.showDialog(2);
		    }
    	}
