/*
 * Fills the radio's track-info fields for one AudioItem from an InfoCallback result, then swaps
 * dialog 3 for dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53204$16 implements InfoCallback {
    final Radio53204 radio;
    final AudioItem item;

    Radio53204$16(Radio53204 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        Radio53204.access$5300(radio);

        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog: artist, album and year become empty strings,
        // while the title and description come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio53204.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio53204.access$5500(radio);
        radio.showDialog(2);
    }
}
