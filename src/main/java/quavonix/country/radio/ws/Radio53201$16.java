/*
 * Callback that, once track info arrives, closes dialog 3, fills the radio's track fields and
 * opens dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53201$16 implements InfoCallback {
    final Radio53201 radio;
    final AudioItem item;

    Radio53201$16(
            final Radio53201 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        Radio53201.access$5300(radio);
        radio.trackTitle = item.title;
        // A null info clears artist, album and year to empty strings, while title and description
        // always come from the item.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio53201.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio53201.access$5500(radio);
        radio.showDialog(2);
    }
}
