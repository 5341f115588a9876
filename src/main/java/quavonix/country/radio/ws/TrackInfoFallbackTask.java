package quavonix.country.radio.ws;

/**
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * Shoutcast, then refreshes the views and swaps dialog 3 for dialog 2.
 */
final class TrackInfoFallbackTask implements Runnable {
	
	final Audio535536 activity;
	
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio535536 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
