/*
 * Runnable that fills the track-info fields from the AudioItem alone, without TrackInfo. It
 * removes dialog 3 and calls clearTrackInfoTask before writing the fields. updateTrackInfoViews
 * runs before showingTrackInfo is set and showDialog(2) is called.
 */
package quavonix.country.radio.ws;

final class Radio53196$17 implements Runnable {
    private final Radio53196 radio;
    private final AudioItem item;

    Radio53196$17(Radio53196 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with the other fields blanked.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
