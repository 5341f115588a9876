package quavonix.country.radio.ws;

final class TrackInfoResultListener implements InfoCallback {
	
	final Audio535536 activity;
	
	final AudioItem item;
	
	TrackInfoResultListener(Audio535536 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoResult(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio535536.access$5400(activity);
		activity.itemTitle = item.title;
		// A null result still opens dialog 2, with the track texts blanked so earlier values do
		// not show.
		if (ti != null) {
			activity.trackPrimaryText = ti.primaryText;
			activity.trackSecondaryText = ti.secondaryText;
			activity.trackExtraText = ti.extraText;
		} else {
			activity.trackPrimaryText = "";
			activity.trackSecondaryText = "";
			activity.trackExtraText = "";
		}
		activity.trackNote = "";
		activity.itemDetails = item.details;
		Audio535536.access$5100(activity);
		activity.trackInfoShown = true;
		Audio535536.access$5600(activity);
		activity.showDialog(2);
	}
}
