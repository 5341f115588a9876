package quavonix.country.radio.ws;

/**
 * Shows dialog 2 with only the item's title and details; all track texts are cleared first.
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
		activity.itemTitle = item.title;
		activity.trackPrimaryText = "";
		activity.trackSecondaryText = "";
		activity.trackExtraText = "";
		activity.trackNote = "";
		activity.itemDetails = item.description;
		activity.updateTrackInfoViews();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
