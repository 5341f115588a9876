/*
 * Shows dialog 2 for one AudioItem without any lookup result. It closes dialog 3, cancels the
 * lookup and prepares the dialog, then sets title and description, blanks the other track-info
 * fields and applies them.
 */
package quavonix.country.radio.ws;

final class ShowInfoRunnable
        implements Runnable
{
    final Radio53207 radio;
    final AudioItem item;

    ShowInfoRunnable(Radio53207 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio53207.cancelInfoLookup(radio);
        Radio53207.prepareInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio53207.applyTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
