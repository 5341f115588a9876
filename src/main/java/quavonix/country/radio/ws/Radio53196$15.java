package quavonix.country.radio.ws;

final class Radio53196$15 implements Downloader.ResultListener {
    private final Radio53196 radio;
    private final AudioItem item;

    Radio53196$15(Radio53196 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Only results -3 and -1 record the URL. Any other result leaves lastBadHtml unchanged.
     */
    @Override
    public final void onStatus(final String url, final int result) {
        // Remember the URL when the result is one of these two failure codes.
        if ((result == -3) || (result == -1)) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        radio.showTrackInfo(item, listenerStats);
    }
}
