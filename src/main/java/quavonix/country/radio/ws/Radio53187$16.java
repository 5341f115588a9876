package quavonix.country.radio.ws;

/**
 * Handles the result from the track's information fetcher and shows the
 * retrieved track information.
 */
final class TrackInfoHandler implements InfoCallback {
    /**
     * Constructs the handler.
     *
     * @param _this Parent instance.
     * @param item  Item to retrieve information about.
     */
    TrackInfoHandler(final Radio53187 _this, AudioItem item) {
        activity = _this;
        $item = item;
    }

    /**
     * Sets the information about the given item.
     *
     * @param trackInfo New information on the track, or null if none was
     *                  found.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        activity.removeDialog(3);
        Radio53187.clearTrackInfo(activity);
        activity.trackInfoTitle = $item.title;
        // A null trackInfo stores empty strings, not null, in the three fields.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here, whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = $item.description;
        Radio53187.refreshTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        // Runs after the fields are filled in. In ShowTrackInfoTask it runs before them.
        Radio53187.prepareTrackInfo(activity);
        activity.showDialog(2);
    }

    private final Radio53187 activity;

    private final AudioItem $item;
}
