package quavonix.country.radio.ws;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio53186 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio53186 radio,
                          final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows only the item's own title and description. Every looked-up field is blanked, and the
     * cache is cleared before the dialog opens.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoLoading();
        radio.clearTrackInfoCache();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
