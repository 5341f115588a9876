/*
 * Forwards the download result for one audio item to owner.showTrackInfo. Its status callback
 * never shows anything; it can only store response HTML on the owner.
 */
package quavonix.country.radio.ws;

final class AudioInfoListener implements Downloader.ResultListener {
	private final Radio53209 owner;
	private final AudioItem item;

	AudioInfoListener(final Radio53209 radio, final AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(final String html, final int code) {
		// only the responses for codes -3 and -1 are kept
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(final ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}
}
