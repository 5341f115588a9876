package quavonix.country.radio.ws;

/**
 * Handles a result (listener stats) from the track's downloader.
 */
final class TrackDownloadListener implements Downloader.ResultListener {
    /**
     * Constructs the listener.
     *
     * @param _this Parent instance.
     * @param item  Item to retrieve information about.
     */
    TrackDownloadListener(final Radio53187 _this, AudioItem item) {
        activity = _this;
        $item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResult(final String result,
                              final int status) {
        // Keep the result only for the statuses -3 and -1.
        if (status == -3 ||
            status == -1) {
            // Any other status leaves the previously stored lastBadHtml unchanged.
            activity.lastBadHtml = result;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onListenerStats(ListenerStats listenerStats) {
        // Uses the item captured at construction, not the currently playing one.
        Radio53187.showTrackInfo(activity, $item, listenerStats);
    }

    private final Radio53187 activity;

    private final AudioItem $item;
}
