package quavonix.country.radio.ws;

/**
 * @brief Fills in the track info fields from the lookup result and shows the
 *        track info dialog.
 */
final class TrackInfoLoadListener implements InfoCallback {
    final Radio53211 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio53211 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
            // Remove progress indicator.
            radio.removeDialog(3);

            // Controls are restored first and cleared again just before the dialog is shown.
            radio.restoreControlStates();

            // Fill in missing fields.
            radio.trackInfoTitle = item.title;
            // With no lookup result, the fields are blanked so values from a previously shown
            // track do not remain.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // Always blank on this path, even when a lookup result exists.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            radio.startCoverArtDownloadTask();

            radio.showingTrackInfo = true;
            radio.clearControlStates();

            radio.showDialog(2);
    }
}
