/*
 * Receives a Downloader's callbacks for one AudioItem and passes the load result, together with
 * that item, back to Radio53204.
 */
package quavonix.country.radio.ws;

final class Radio53204$15 implements Downloader.ResultListener {
    final Radio53204 radio;
    final AudioItem item;

    Radio53204$15(Radio53204 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastHtml unchanged.
        if (responseCode != -3 && responseCode != -1) {
            return;
        }
        radio.lastHtml = html;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Radio53204.access$3100(radio, item, loadResult);
    }

}
