package quavonix.country.radio.ws;

/**
 * Callback that fills the activity's track-info fields and swaps dialog 3 for dialog 2. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are blanked
 * when it is null.
 */
final class TrackInfoResultListener implements InfoCallback {
	
	final Audio535536 activity;
	
	final AudioItem item;
	
	TrackInfoResultListener(Audio535536 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
