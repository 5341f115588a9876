package quavonix.country.radio.ws;

/**
 * Keeps the message for status codes -1 and -3 and shows the track info for
 * the item when results arrive.
 */
final class TrackDownloadListener implements Downloader.ResultListener {
    final Radio53211 radio;
    final AudioItem item;

    TrackDownloadListener(Radio53211 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml. Every other code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastBadHtml = message;
    }

    @Override
    public final void onResult(final ListenerStats result) {
            // Called for every result, with no status check.
            radio.showTrackInfo(item, result);
    }
}
