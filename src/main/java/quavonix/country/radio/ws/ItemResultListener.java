/*
 * Forwards listener statistics for one AudioItem to Radio53207, and keeps the HTML from a status
 * report in lastBadHtml.
 */
package quavonix.country.radio.ws;

final class ItemResultListener implements Downloader.ResultListener
{
    final Radio53207 radio;

    final AudioItem item;

    ItemResultListener(Radio53207 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int code)
    {
        // Only codes -1 and -3 keep the HTML; every other code is ignored.
        switch (code) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onStats(ListenerStats stats)
    {
        Radio53207.showListenerStats(radio, item, stats);
    }
}
