/*
 * Forwards a download result for one audio item to Radio53205.showTrackInfo along with its stats.
 * On error, it keeps the html in lastBadHtml only for codes -3 and -1.
 */
package quavonix.country.radio.ws;

final class Radio53205$15 implements Downloader.ResultListener {
	Radio53205$15(Radio53205 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			outer.lastBadHtml = html;
	}

	final Radio53205 outer;
	final AudioItem item;
}
