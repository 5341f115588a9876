/*
 * Shows the track info dialog for an item that has no looked-up metadata: removes the progress
 * dialog, resets control states, fills title and description from the item and starts the cover
 * art download.
 */
package quavonix.country.radio.ws;

/**
 * @brief Presents items that have no metadata results for track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio53211 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio53211 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Remove progress indicator.
        radio.removeDialog(3);

        radio.restoreControlStates();

        radio.clearControlStates();

        radio.trackInfoTitle = item.title;
        // Blanked so values from a previously shown track do not remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.startCoverArtDownloadTask();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
