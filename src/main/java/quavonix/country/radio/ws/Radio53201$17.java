/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing the other
 * track fields; unlike Radio53201$16, access$5500 runs before the fields are set.
 */
package quavonix.country.radio.ws;

final class Radio53201$17 implements Runnable {
    final Radio53201 radio;
    final AudioItem item;

    Radio53201$17 (
            final Radio53201 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio53201.access$5300(radio);
        Radio53201.access$5500(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio53201.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
