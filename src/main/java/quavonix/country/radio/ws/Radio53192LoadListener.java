/*
 * Listener for a track info download; an error changes the owner only for the two codes checked
 * below, and loaded stats are passed together with the item to a helper on the owner.
 */
package quavonix.country.radio.ws;

final class Radio53192LoadListener implements TrackInfoDownloader.ResultListener {
	final Radio53192 owner;
	final AudioItem item;

	Radio53192LoadListener(Radio53192 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String error, int errorCode) {
		// keep the returned text only for these two error codes
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastBadHtml = error;
		}
	}

	@Override
	public final void onLoaded(ListenerStats stats) {
		Radio53192.access$3100(this.owner, this.item, stats);
	}
}
