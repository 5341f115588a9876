package quavonix.country.radio.ws;

final class TrackInfoResultListener implements InfoCallback {
	
	final Audio535536 activity;
	
	final AudioItem item;
	
	TrackInfoResultListener(Audio535536 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.itemTitle = item.title;
		// A null result still opens dialog 2, with the track texts blanked so earlier values do
		// not show.
		if (ti != null) {
			activity.trackPrimaryText = ti.artist;
			activity.trackSecondaryText = ti.album;
			activity.trackExtraText = ti.year;
		} else {
			activity.trackPrimaryText = "";
			activity.trackSecondaryText = "";
			activity.trackExtraText = "";
		}
		activity.trackNote = "";
		activity.itemDetails = item.description;
		activity.updateTrackInfoViews();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
