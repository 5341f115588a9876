/*
 * Callback that fills the track-info fields once details arrive. It removes dialog 3 and calls
 * clearTrackInfoTask. It takes the title and description from the AudioItem and the artist, album
 * and year from TrackInfo, blanking these when it is null. It then refreshes the views and shows
 * dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53196$16 implements InfoCallback {
    private final Radio53196 radio;
    private final AudioItem item;

    Radio53196$16(Radio53196 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo currentTrack) {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;

        if (currentTrack != null) {
            radio.trackInfoArtist = currentTrack.artist;
            radio.trackInfoAlbum = currentTrack.album;
            radio.trackInfoYear = currentTrack.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
