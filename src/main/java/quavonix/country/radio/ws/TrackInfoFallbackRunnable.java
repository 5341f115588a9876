/*
 * Fills the Radio53208 track-info fields from the AudioItem alone after a failed download: the
 * title and description come from the item, the other fields are blanked, and dialog 2 is shown
 * once showingTrackInfo is set.
 */
package quavonix.country.radio.ws;

final class TrackInfoFallbackRunnable implements Runnable {
		final Radio53208 player;
		final AudioItem item;
		
		TrackInfoFallbackRunnable(final Radio53208 wrapper, final AudioItem trackAudioItem) {
			player = wrapper;
			item = trackAudioItem;
		}

		@Override
		public final void run() {
                this.player.removeDialog(3);
                Radio53208.access$5300(this.player);
                Radio53208.access$5500(this.player);                
                
                // if unable to download track info, we at least have the item's title
                this.player.trackInfoTitle = this.item.title;
                // Empty strings overwrite any values left over from a previous track.
                this.player.trackInfoArtist = "";
                this.player.trackInfoAlbum = "";
                this.player.trackInfoYear = "";
                this.player.trackInfoShoutcast = "";
                this.player.trackInfoDescription = this.item.description;
                Radio53208.access$5000(this.player);
                this.player.showingTrackInfo = true;

                this.player.showDialog(2);
		}
}
