/*
 * Passes listener stats for the item to the owner's showTrackInfo, and keeps a status message in
 * lastHtml only when its code is -3 or -1.
 */
package quavonix.country.radio.ws;

final class TrackInfoStreamCallback
implements Downloader.ResultListener {
	final Radio53194 owner;
	final AudioItem item;

	TrackInfoStreamCallback(Radio53194 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onStatus(String message, int code) {
		if (code != -3 && code != -1) {
			return;
		}
		this.owner.lastHtml = message;
	}

	@Override
	public final void onResult(ListenerStats listenerStats) {
		this.owner.showTrackInfo(this.item, listenerStats);
	}
}
