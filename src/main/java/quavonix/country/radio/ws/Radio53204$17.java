/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description filled in,
 * leaving the other track-info fields blank.
 */
package quavonix.country.radio.ws;

final class Radio53204$17 implements Runnable {
    final Radio53204 radio;
    final AudioItem item;

    Radio53204$17(Radio53204 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio53204.access$5300(radio);

        // Here access$5500 runs before the fields and showingTrackInfo are set, unlike in
        // Radio53204$16.
        Radio53204.access$5500(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio53204.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
