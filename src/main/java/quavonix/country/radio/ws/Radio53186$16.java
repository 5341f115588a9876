/*
 * Turns a track-info lookup result for one AudioItem into the Radio53186 track-info fields. It
 * clears the pending lookup, then removes dialog 3 and shows dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53186$16 implements InfoCallback {
    final Radio53186 radio;
    final AudioItem item;

    Radio53186$16(final Radio53186 radio,
                  final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoLoadTask = null;
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left blank and the
        // title and description taken from the item.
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

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
