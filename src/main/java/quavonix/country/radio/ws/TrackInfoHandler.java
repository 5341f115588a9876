/*
 * Handles a finished track-info lookup for one item. It closes dialog 3 and clears the pending
 * task, then copies the item's title and description plus artist, album and year onto the
 * activity, using blanks when the result is null.
 */
package quavonix.country.radio.ws;

final class TrackInfoHandler implements InfoCallback {
    	final Radio53193 radio;
    	final AudioItem item;
    	
    	TrackInfoHandler(Radio53193 activity, AudioItem source) {
    		this.radio = activity;
    		this.item = source;
    	}

        @Override
        public final void onTrackInfo(final TrackInfo info) {
			radio.removeDialog(3);
    		radio.clearTrackInfoTask();
			radio.trackInfoTitle = item.title;
	        if (info != null) {
	            radio.trackInfoArtist = info.artist;
	            radio.trackInfoAlbum = info.album;
	            radio.trackInfoYear = info.year;
	        } else {
	            radio.trackInfoArtist = "";
	            radio.trackInfoAlbum = "";
	            radio.trackInfoYear = "";
	        }
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.updateTrackInfoViews();
	        radio.showingTrackInfo = true;
		    // The views are updated and the flag is set before dialog 2 opens, so the dialog shows
		    // the new values.
		    radio.showDialog(2);
        }

    }
