/*
 * Download listener that stores the message in radio.lastBadHtml for status codes -3 and -1,
 * ignores other codes, and passes each result on to Radio53201.access$3100 with the item.
 */
package quavonix.country.radio.ws;

final class Radio53201$15 implements Downloader.ResultListener {
    final Radio53201 radio;
    final AudioItem item;

    Radio53201$15(
            final Radio53201 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(final String message, final int status) {
        switch (status) {
            case -3:
            case -1:
                this.radio.lastBadHtml = message;
                break;
        }
    }

    @Override
    public final void onResult(final ListenerStats stats) {
        Radio53201.access$3100(radio, item, stats);
    }
}
