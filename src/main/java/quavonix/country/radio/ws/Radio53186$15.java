/*
 * Receives a Downloader result for one AudioItem and passes the stats to Radio53186 for display.
 */
package quavonix.country.radio.ws;

final class Radio53186$15 implements Downloader.ResultListener {
    final Radio53186 radio;
    final AudioItem item;

    Radio53186$15(final Radio53186 radio,
                  final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onStatus(final String responseContent, final int type) {
        // Only types -3 and -1 keep the response in lastBadHtml; any other type is ignored.
        if (type == -3 || type == -1) {
            radio.lastBadHtml = responseContent;
        }
    }
}
