/*
 * Ends a track info lookup without looked-up metadata: it closes dialog 3, drops the activity's
 * running lookup and its item, fills the track info fields from the item alone and opens dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53186$17 implements Runnable {
    final Radio53186 radio;
    final AudioItem item;

    Radio53186$17(final Radio53186 radio,
                  final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows only the item's own title and description. Every looked-up field is blanked.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoLoadTask = null;
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Dialog 2 opens scrolled to the top, not where the last track left it.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
