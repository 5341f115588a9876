/*
 * Handles the result of a track-info lookup for one AudioItem. It closes dialog 3 and cancels the
 * lookup, then copies the item's title and description plus any returned artist, album and year
 * into Radio53207's fields, applies them and shows dialog 2.
 */
package quavonix.country.radio.ws;

final class ItemInfoCallback implements InfoCallback
{
    final Radio53207 radio;
    final AudioItem item;

    ItemInfoCallback(Radio53207 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio53207.cancelInfoLookup(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio53207.applyTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio53207.prepareInfoDialog(radio);
        radio.showDialog(2);
    }
}
