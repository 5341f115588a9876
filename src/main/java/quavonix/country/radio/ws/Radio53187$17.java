package quavonix.country.radio.ws;

/**
 * Shows the track information dialog for the given item, with only its
 * title and description filled in.
 */
final class ShowTrackInfoTask implements Runnable {
    /**
     * Constructs the task.
     *
     * @param _this Parent instance.
     * @param item  Audio item referencing the track.
     */
    ShowTrackInfoTask(final Radio53187 _this, AudioItem item) {
        activity = _this;
        $item = item;
    }

    /**
     * Runs this task.
     */
    @Override
    public final void run() {
        // Same sequence as TrackInfoHandler, but artist, album and year are always empty.
        activity.removeDialog(3);
        Radio53187.clearTrackInfo(activity);
        // Runs before the fields below are set, unlike in TrackInfoHandler.
        Radio53187.prepareTrackInfo(activity);
        activity.trackInfoTitle = $item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = $item.description;
        Radio53187.refreshTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Radio53187 activity;

    private final AudioItem $item;
}
