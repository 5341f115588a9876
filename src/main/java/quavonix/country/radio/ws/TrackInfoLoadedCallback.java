/*
 * Receives downloaded TrackInfo for one AudioItem, copies it into the Radio53208 fields and shows
 * dialog 2. Unlike the fallback path, access$5500 runs after the fields are set and
 * showingTrackInfo is true.
 */
package quavonix.country.radio.ws;

final class TrackInfoLoadedCallback implements InfoCallback {

		final Radio53208 player;
		final AudioItem item;
	    
		TrackInfoLoadedCallback(final Radio53208 wrapper, final AudioItem trackAudioItem) {
			this.player = wrapper;
			this.item = trackAudioItem;
		}

	    @Override
	    public final void onTrackInfo(final TrackInfo info) {
	                this.player.removeDialog(3);
	                Radio53208.access$5300(this.player);
	                
	                this.player.trackInfoTitle = this.item.title;
	                // A null info still opens the dialog: artist, album and year are blanked,
	                // while the title and description come from the item.
	                if (info != null) { // if track info available
	                        this.player.trackInfoArtist = info.artist;
	                        this.player.trackInfoAlbum = info.album;
	                        this.player.trackInfoYear = info.year;
	                        } else {
	                        this.player.trackInfoArtist = "";
	                        this.player.trackInfoAlbum = "";
	                        this.player.trackInfoYear = "";
	                }
	                this.player.trackInfoShoutcast = "";
	                this.player.trackInfoDescription = this.item.description;
	                Radio53208.access$5000(this.player);
	                this.player.showingTrackInfo = true;

	                Radio53208.access$5500(this.player);

	                this.player.showDialog(2);
	    }

}
