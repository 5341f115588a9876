/*
 * Download result listener tied to one AudioItem: on error code -3 or -1 it keeps the returned
 * contents in the activity's lastBadHtml, and on load it passes the listener stats to
 * showTrackInfo for that item.
 */
package quavonix.country.radio.ws;

final class Radio53202$15 implements Downloader.ResultListener {
    final Radio53202 radio53202;
    final AudioItem val$item;

    Radio53202$15(final Radio53202 radio53202, final AudioItem val$item) {
        this.radio53202 = radio53202;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(String contents, final int errorCode) {
        switch (errorCode) {
            // All other codes are ignored.
            default:
                return;
            case -3:
            case -1:
                this.radio53202.lastBadHtml = contents;
                return;
        }
    }

    @Override
    public final void onLoaded(ListenerStats stats) {
        Radio53202.showTrackInfo(this.radio53202, this.val$item, stats);
    }
}
