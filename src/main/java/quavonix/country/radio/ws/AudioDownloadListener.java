package quavonix.country.radio.ws;

final class AudioDownloadListener implements Downloader.ResultListener {

	final Audio535536 activity;
	final AudioItem item;

	AudioDownloadListener(Audio535536 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String filename, int status) {
		// The filename is kept only for statuses -3 and -1; any other status leaves lastBadHtml
		// as it was.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = filename;
		}
	}

	@Override
	public final void onResult(ListenerStats l) {
		activity.showTrackInfo(item, l);
	}
}
