/*
 * Dismisses dialog 3, then fills the activity's track info fields with title and description from
 * the item and artist, album and year from the received track info, and shows dialog 2 with
 * showingTrackInfo set.
 */
package quavonix.country.radio.ws;

final class Radio53212$16 implements InfoCallback
{
	final Radio53212 radio;
	final AudioItem item;
	
    Radio53212$16(final Radio53212 radio, final AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		updateTrackInfo(item, trackInfo);
	}

    private final void updateTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
    	radio.removeDialog(3);
    	Radio53212.access$5300(radio);

		radio.trackInfoTitle = item.title;

    	// A null track info blanks artist, album and year instead of keeping earlier values.
    	if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
    	}
    	else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
    	
    	radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio53212.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio53212.access$5500(radio);
		radio.showDialog(2);
    }
}
